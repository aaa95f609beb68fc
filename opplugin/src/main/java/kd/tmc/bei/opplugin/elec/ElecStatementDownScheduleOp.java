/*
 * Supplies the inherited operation plug-in with the service that downloads electronic statements
 * for the scheduled job. No validator hook is overridden.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecStatemenDownService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-电子对账单
 * <p>下载电子对账单定时任务操作</p>
 *
 */
public class ElecStatementDownScheduleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ElecStatemenDownService();
    }
}
