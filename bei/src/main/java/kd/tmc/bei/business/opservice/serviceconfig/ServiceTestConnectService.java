/*
 * Tests the connection to the service address of each selected configuration through
 * EBConnectService. A successful test sets a success message on the operation result; a test that
 * throws KDException adds an error tied to that configuration, and the loop goes on to the next.
 */
package kd.tmc.bei.business.opservice.serviceconfig;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.service.ebservice.EBConnectService;

/**
 * 银企联服务连接测试：按配置的服务地址测试连接，成功或失败原因写入操作结果。
 */
public class ServiceTestConnectService implements ITmcBizOppService {

    /**
     * Must be set before process runs, since both outcomes are written to it.
     */
    private OperationResult operationResult;

    @Override
    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject config : dataEntitys) {
            try {
                EBConnectService.testConnect(config.getString("url"));
                operationResult.setMessage(ResManager.loadKDString("连接成功。", "ServiceTestConnectService_0", "tmc-bei-business"));
            } catch (KDException e) {
                OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, config.getPkValue());
                errorInfo.setMessage(String.format(ResManager.loadKDString("连接失败：%s", "ServiceTestConnectService_1", "tmc-bei-business"), e.getMessage()));
                operationResult.addErrorInfo(errorInfo);
            }
        }
    }
}
