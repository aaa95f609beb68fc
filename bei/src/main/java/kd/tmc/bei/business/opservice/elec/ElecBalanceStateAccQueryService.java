/*
 * Asks the bank interface for each console record's account state by account number and currency
 * number, stores the answer and the query time, and saves the batch once after the loop.
 */
package kd.tmc.bei.business.opservice.elec;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.service.ebservice.EBElecService;

/**
 * 账户状态查询：向银企接口查询每个账户的状态，存到控制台记录上
 */
public class ElecBalanceStateAccQueryService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        for (DynamicObject stateAcc : dataEntitys) {
            String bankState = EBElecService.queryAccState(stateAcc.getString("accountbank.bankaccountnumber"),
                    stateAcc.getString("currency.number"));
            // 银行还没有返回状态的记录保持等待，由重试定时任务再查
            stateAcc.set("querystatus", bankState == null ? "waiting" : "success");
            // A null answer also clears any bank state stored before.
            stateAcc.set("bankstate", bankState);
            stateAcc.set("querytime", new Date());
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
