/*
 * Backs the background operation of the receipt reconciliation scheduled job. The inherited
 * operation plug-in receives a receipt auto-match schedule service for the work and a matching
 * validator for the checks.
 */
package kd.tmc.bei.opplugin.detailschedule;

import kd.tmc.bei.business.opservice.detailschedule.RecAutoMatchScheduleService;
import kd.tmc.bei.business.validate.detail.RecAutoMatchScheduleValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module           :资金管理-现金管理-银行对账
 * <p>收款对账定时任务后台操作</p>
 *
 */
public class RecAutoMatchScheduleOp extends TmcOperationServicePlugIn {

    /**
     * 获取业务操作服务
     * @return
     */
    @Override
    public ITmcBizOppService getBizOppService() {
        // Builds a fresh service on each call, so no state is shared between calls.
        return new RecAutoMatchScheduleService();
    }

    /**
     * 参数校验，获取校验服务
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new RecAutoMatchScheduleValidator();
    }
}
