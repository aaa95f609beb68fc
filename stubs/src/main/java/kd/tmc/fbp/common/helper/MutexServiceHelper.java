// Stand-in for the foundation library's mutex service: locks per data id, entity and operation,
// held in memory for the run.
package kd.tmc.fbp.common.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.validate.ErrorLevel;

public class MutexServiceHelper {

    private static final Set<String> LOCKS = new HashSet<>();

    public static synchronized boolean request(String dataId, String entityKey, String operationKey) {
        return LOCKS.add(dataId + "#" + entityKey + "#" + operationKey);
    }

    public static synchronized boolean release(String dataId, String entityKey, String operationKey) {
        return LOCKS.remove(dataId + "#" + entityKey + "#" + operationKey);
    }

    public static synchronized Map<String, Boolean> batchRequest(List<String> dataIds, String entityKey, String operationKey) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String dataId : dataIds) {
            result.put(dataId, request(dataId, entityKey, operationKey));
        }
        return result;
    }

    public static synchronized void batchRelease(List<String> dataIds, String entityKey, String operationKey) {
        for (String dataId : dataIds) {
            release(dataId, entityKey, operationKey);
        }
    }

    /** The ids locked by a batch request; an error is added for each of the others. */
    public static List<String> getRequestResultList(List<String> dataIds, List<OperateErrorInfo> errors, Map<String, Boolean> request) {
        List<String> locked = new ArrayList<>();
        for (String dataId : dataIds) {
            if (Boolean.TRUE.equals(request.get(dataId))) {
                locked.add(dataId);
            } else {
                OperateErrorInfo error = new OperateErrorInfo("", ErrorLevel.Error, dataId);
                error.setMessage("data " + dataId + " is locked by another operation");
                errors.add(error);
            }
        }
        return locked;
    }
}
