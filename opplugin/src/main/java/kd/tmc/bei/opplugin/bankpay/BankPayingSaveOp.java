/*
 * Returns a new BankPayingSaveService from getBizOppService, the only hook this class overrides on
 * TmcOperationServicePlugIn; each call yields a fresh service instance.
 */
package kd.tmc.bei.opplugin.bankpay;

import kd.tmc.bei.business.opservice.bankpay.BankPayingSaveService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * <p>@description:银行付款保存操作</p>
 */
public class BankPayingSaveOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new BankPayingSaveService();
    }
}
