// Stand-in for the platform's call to another application's micro-service. The other
// applications can't be had: each call is recorded (CALLS) and answers null.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DispatchServiceHelper {

    public static final List<List<Object>> CALLS = new ArrayList<>();

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        CALLS.add(Arrays.asList(cloudId, appId, serviceName, methodName, params));
        return null;
    }
}
