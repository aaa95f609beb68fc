/*
 * Handles the account status query of the account status console by giving the inherited operation
 * plug-in a query validator and a query service. The plug-in holds no state.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateAccQueryService;
import kd.tmc.bei.business.validate.elec.ElecBalanceStateAccQueryValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-账户状态控制台
 * <p>账户状态查询</p>
 *
 */
public class ElecBalanceStateAccQueryOp extends TmcOperationServicePlugIn {

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecBalanceStateAccQueryValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {

        // Each call returns a new service instance.
        return new ElecBalanceStateAccQueryService();
    }
}
