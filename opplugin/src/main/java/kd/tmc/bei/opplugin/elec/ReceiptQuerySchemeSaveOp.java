/*
 * Validates saves of a receipt query scheme by handing the inherited operation plug-in a dedicated
 * validator. No service hook is overridden.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.validate.elec.ReceiptQuerySchemeSaveValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class ReceiptQuerySchemeSaveOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceiptQuerySchemeSaveValidator();
    }

}
