// Stand-in for the platform's import context: the entity imported into, the application of the
// import page, the import options and the queue of rows still to import per source file.
package kd.bos.form.plugin.impt;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ImportContext {

    private final String entityNumber;
    private final String appId;
    private final Map<String, Object> option = new HashMap<>();
    private final Map<String, LinkedBlockingQueue<ImportBillData>> queues = new HashMap<>();

    public ImportContext(String entityNumber, String appId) {
        this.entityNumber = entityNumber;
        this.appId = appId;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getFormShowParameterAppId() {
        return appId;
    }

    public Map<String, Object> getOption() {
        return option;
    }

    public synchronized LinkedBlockingQueue<ImportBillData> getDataQueue(String srcFile) {
        return queues.computeIfAbsent(srcFile, k -> new LinkedBlockingQueue<>());
    }
}
