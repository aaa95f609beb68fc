/*
 * Overwrites each console record's account status with the status read through its linked bank
 * account, without calling the bank interface, then saves the batch in one call.
 */
package kd.tmc.bei.business.opservice.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 账户状态同步：控制台记录的账户状态取银行账户当前的状态
 */
public class ElecBalanceStateAccSyncService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject stateAcc : dataEntitys) {
            stateAcc.set("acctstatus", stateAcc.getString("accountbank.acctstatus"));
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
