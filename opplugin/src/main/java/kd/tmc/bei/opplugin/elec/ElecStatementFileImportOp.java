/*
 * Supplies the inherited operation plug-in with the service for importing electronic statement
 * files. No validator hook is overridden here.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecStatementFileImportService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-电子对账单
 * <p>电子对账单文件导入操作</p>
 *
 */
public class ElecStatementFileImportOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ElecStatementFileImportService();
    }
}
