/*
 * Sends each console record's own account status to the bank interface as feedback, keyed by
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
 * 账户状态控制台状态回传：把控制台记录的账户状态发回银企接口，记下银行是否接收
 */
public class ElecBalanceStateAccFeedBackService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject stateAcc : dataEntitys) {
            boolean accepted = EBElecService.send("feedback", stateAcc.getString("accountbank.bankaccountnumber"),
                    stateAcc.getString("currency.number"), stateAcc.getString("acctstatus"));
            stateAcc.set("feedbackstatus", accepted ? "success" : "failed");
            stateAcc.set("feedbacktime", new Date());
        }
        // Saved once after the loop, so an exception from any send leaves the whole batch unsaved.
        SaveServiceHelper.save(dataEntitys);
    }
}
