/*
 * Handles account status synchronisation by giving the inherited operation plug-in a sync
 * validator and a sync service. The plug-in holds no state.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateAccSyncService;
import kd.tmc.bei.business.validate.elec.ElecBalanceStateAccSyncValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-账户状态控制台
 * <p>账户状态同步</p>
 *
 */
public class ElecBalanceStateAccSyncOp extends TmcOperationServicePlugIn {

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecBalanceStateAccSyncValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {

        // Each call returns a new service instance.
        return new ElecBalanceStateAccSyncService();
    }
}
