/*
 * Handles the result write-back operation of the account status console by giving the inherited
 * operation plug-in a commit validator and a commit service. The plug-in itself holds no state.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateAccCommitBeService;
import kd.tmc.bei.business.validate.elec.ElecBalanceStateAccCommitBeValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-账户状态控制台
 * <p>账户状态控制台结果回传操作</p>
 *
 */
public class ElecBalanceStateAccCommitBeOp extends TmcOperationServicePlugIn {

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecBalanceStateAccCommitBeValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        // Each call returns a new service instance.
        return new ElecBalanceStateAccCommitBeService();
    }
}
