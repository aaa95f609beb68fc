/*
 * Runs a bill operation and turns any failure into an exception, so callers only ever receive a
 * successful OperationResult.
 */
package kd.tmc.bei.common.helper;

import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * 操作执行帮助类：执行单据操作，失败时抛出异常
 */
public class OperateServiceHelper {

    /**
     * The operation runs without throwing. On failure, every error and validation message is
     * joined with newlines. If that list yields nothing, the result's own message is used instead,
     * so the exception text is not left empty. The text is put into a localized "operation %1$s
     * failed: %2$s" message with the operation key.
     */
    public static OperationResult execOperate(String operateKey, String entityKey, Object[] pks, OperateOption option) {
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(operateKey, entityKey, pks, option);
        if (!result.isSuccess()) {
            String message = result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
            if (message.isEmpty()) {
                message = result.getMessage();
            }
            throw new KDBizException(String.format(ResManager.loadKDString("执行操作%1$s失败：%2$s", "OperateServiceHelper_0",
                    "tmc-bei-common"), operateKey, message));
        }
        return result;
    }
}
