// Stand-in for the foundation's step timer: times named steps and logs their durations.
package kd.tmc.fbp.common.compare;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class StopWatchWithSummary {

    private static final Log LOGGER = LogFactory.getLog(StopWatchWithSummary.class);

    private final Map<String, Long> steps = new LinkedHashMap<>();
    private String step;
    private long stepStart;

    public static StopWatchWithSummary createUnstarted() {
        return new StopWatchWithSummary();
    }

    public void start(String name) {
        step = name;
        stepStart = System.nanoTime();
    }

    public void nextStep(String name) {
        stop();
        start(name);
    }

    public void stop() {
        if (step != null) {
            steps.merge(step, TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - stepStart), Long::sum);
            step = null;
        }
    }

    public void printSummary() {
        steps.forEach((name, millis) -> LOGGER.info(name + ": " + millis + "ms"));
    }
}
