/*
 * Handles the status write-back operation of the account status console by giving the inherited
 * operation plug-in a feedback validator and a feedback service. The plug-in itself holds no
 * state.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ElecBalanceStateAccFeedBackService;
import kd.tmc.bei.business.validate.elec.ElecBalanceStateAccFeedBackValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-账户状态控制台
 * <p>账户状态控制台状态回传操作</p>
 *
 */
public class ElecBalanceStateAccFeedBackBeOp extends TmcOperationServicePlugIn {

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ElecBalanceStateAccFeedBackValidator();
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        // Each call returns a new service instance, as the validator hook above does.
        return new ElecBalanceStateAccFeedBackService();
    }
}
