/*
 * Returns a new BankTransBitBackValidator from getBizOppValidator, the only hook this class
 * overrides on TmcOperationServicePlugIn, so it supplies no business service of its own.
 */
package kd.tmc.bei.opplugin.banktrans;

import kd.tmc.bei.business.validate.banktrans.BankTransBitBackValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class BankTransConfirmBitBackOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BankTransBitBackValidator();
    }
}
