/*
 * Runs the retry scheduled job of the account status console through the inherited operation
 * plug-in. Only the service hook is overridden, so no validator of its own is supplied.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateAccQueryScheduleService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-账户状态控制台
 * <p>账户状态控制台重试定时任务操作</p>
 *
 */
public class ElecBalanceStateAccQueryScheduleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new ElecBalanceStateAccQueryScheduleService();
    }

}
