/*
 * Backs the transaction-detail view-receipt operation by handing the inherited operation plug-in a
 * receipt service to do the work and a view-receipt validator to check the request.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.TransDetailReceiptService;
import kd.tmc.bei.business.validate.detail.TransDetailViewReceiptValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module           :资金管理-现金管理-交易明细
 * 交易明细-查看回单操作实现类
 */
public class TransDetailViewReceiptOp extends TmcOperationServicePlugIn {

    /**
     * 获取业务操作服务
     * @return
     */
    @Override
    public ITmcBizOppService getBizOppService() {
        // A new service instance is built on every call, so no state carries over between calls.
        return new TransDetailReceiptService();
    }

    /**
     * 参数校验，获取校验服务
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TransDetailViewReceiptValidator();
    }
}
