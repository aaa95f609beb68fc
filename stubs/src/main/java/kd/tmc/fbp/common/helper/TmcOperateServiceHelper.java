// Stand-in for the foundation library's operation helper: runs an operation through the host's
// operation engine; execOperate throws when it fails.
package kd.tmc.fbp.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.host.OperationEngine;

public class TmcOperateServiceHelper {

    public static OperationResult execOperate(String operationKey, String entityNumber, Object[] objects, OperateOption option) {
        OperationResult result = execOperateWithoutThrow(operationKey, entityNumber, objects, option);
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            throw new KDBizException(message.isEmpty() ? String.valueOf(result.getMessage()) : message);
        }
        return result;
    }

    public static OperationResult execOperateWithoutThrow(String operationKey, String entityNumber, Object[] objects, OperateOption option) {
        return OperationEngine.execute(operationKey, entityNumber, objects, option);
    }
}
