/*
 * Returns a new BankPayingBitBackValidator from getBizOppValidator, the only hook this class
 * overrides on TmcOperationServicePlugIn, so it supplies no business service of its own.
 */
package kd.tmc.bei.opplugin.bankpay;

import kd.tmc.bei.business.validate.bankpay.BankPayingBitBackValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class BankPayingConfirmBitBackOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BankPayingBitBackValidator();
    }
}
