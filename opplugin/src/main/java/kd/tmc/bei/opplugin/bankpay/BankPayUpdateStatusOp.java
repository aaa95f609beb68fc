/*
 * Returns a new BankPayUpdateStatusService from getBizOppService, the only hook this class
 * overrides on TmcOperationServicePlugIn.
 */
package kd.tmc.bei.opplugin.bankpay;

import kd.tmc.bei.business.opservice.bankpay.BankPayUpdateStatusService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class BankPayUpdateStatusOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        return new BankPayUpdateStatusService();
    }
}
