/*
 * Writes the acctstatus operation parameter onto every selected console record and saves the
 * batch; setOperationVariable must supply the parameter map before process runs.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 账户状态更新：把选定的状态（操作参数 acctstatus）写到控制台记录上
 */
public class ElecBalanceStateAccUpdateService implements ITmcBizOppService {

    private Map<String, String> operationVariable = new HashMap<>();

    @Override
    public void setOperationVariable(Map<String, String> operationVariable) {
        this.operationVariable = operationVariable;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject stateAcc : dataEntitys) {
            // Every record gets the same value; without an acctstatus entry, each record's status
            // is set to null.
            stateAcc.set("acctstatus", operationVariable.get("acctstatus"));
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
