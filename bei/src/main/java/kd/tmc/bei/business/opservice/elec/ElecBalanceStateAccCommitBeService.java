/*
 * Sends each console record's confirmation result to the bank interface as a commit, keyed by
 * account number and currency number, and stores success or failed from the boolean reply, with
 * the current time.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.service.ebservice.EBElecService;

/**
 * 账户状态控制台结果回传：把确认结果发给银企接口，记下银行是否接收
 */
public class ElecBalanceStateAccCommitBeService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject stateAcc : dataEntitys) {
            boolean accepted = EBElecService.send("commit", stateAcc.getString("accountbank.bankaccountnumber"),
                    stateAcc.getString("currency.number"), stateAcc.getString("confirmresult"));
            stateAcc.set("commitstatus", accepted ? "success" : "failed");
            stateAcc.set("committime", new Date());
        }
        // Saved once after the loop, so an exception from any send leaves the whole batch unsaved.
        SaveServiceHelper.save(dataEntitys);
    }
}
