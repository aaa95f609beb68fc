// Stand-in for the platform's import log: the messages logged against rows of the source file
// (by the row's start index); fail() marks the row last logged as failed.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {

    private final String srcFile;
    private final Map<Integer, String> messages = new LinkedHashMap<>();
    private final Map<Integer, String> failures = new LinkedHashMap<>();
    private Integer last;

    public ImportLogger(String srcFile) {
        this.srcFile = srcFile;
    }

    public String getSrcFile() {
        return srcFile;
    }

    public ImportLogger log(Integer index, String message) {
        messages.merge(index, message, (a, b) -> a + "\n" + b);
        last = index;
        return this;
    }

    public ImportLogger fail() {
        if (last != null) {
            failures.put(last, messages.get(last));
        }
        return this;
    }

    /** The failed rows: start index -> messages. */
    public Map<Integer, String> getFailures() {
        return failures;
    }
}
