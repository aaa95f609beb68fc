/*
 * Applies each bill's pending updatestate as its billstatus and clears it, saving only the bills
 * that had one.
 */
package kd.tmc.bei.business.opservice.banktrans;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 付款单更新状态审核：把待审核的更新状态（updatestate）写入单据状态，并清除待审核的更新状态。
 */
public class UpdateStateAuditService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        // Bills with an empty updatestate are left out and not saved. E.g. updatestate X gives
        // billstatus X and an empty updatestate.
        DynamicObject[] bills = Arrays.stream(dataEntitys)
                .filter(bill -> EmptyUtil.isNoEmpty(bill.getString("updatestate"))).toArray(DynamicObject[]::new);
        for (DynamicObject bill : bills) {
            bill.set("billstatus", bill.getString("updatestate"));
            bill.set("updatestate", null);
        }
        SaveServiceHelper.save(bills);
    }
}
