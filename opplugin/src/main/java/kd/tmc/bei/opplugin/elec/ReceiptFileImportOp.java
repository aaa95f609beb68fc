/*
 * Checks electronic receipt file imports by giving the inherited operation plug-in a receipt
 * import validator. No service hook is overridden here.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.validate.elec.ElecReceiptImportValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class ReceiptFileImportOp extends TmcOperationServicePlugIn {

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecReceiptImportValidator();
    }
}
