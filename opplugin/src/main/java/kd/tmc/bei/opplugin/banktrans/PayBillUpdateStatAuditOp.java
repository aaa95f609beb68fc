/*
 * Returns a new UpdateStateAuditService from getBizOppService, the only hook this class overrides
 * on TmcOperationServicePlugIn; each call yields a fresh service instance.
 */
package kd.tmc.bei.opplugin.banktrans;

import kd.tmc.bei.business.opservice.banktrans.UpdateStateAuditService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * <p>@description:付款单更新状态审核操作插件</p>
 */
public class PayBillUpdateStatAuditOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new UpdateStateAuditService();
    }
}
