/*
 * Backs the scheduled download of electronic receipts by giving the inherited operation plug-in a
 * download service and a validator for the job's parameters.
 */
package kd.tmc.bei.opplugin.elec;

import kd.tmc.bei.business.opservice.elec.ReceiptDownScheduleService;
import kd.tmc.bei.business.validate.elec.ReceiptDownScheduleValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * Module        :司库结算-电子回单
 * <p>下载电子回单定时任务操作</p>
 *
 */
public class ReceiptDownScheduleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        // Each call returns a new service instance.
        return new ReceiptDownScheduleService();
    }

    /**
     * 参数校验，获取校验服务
     *
     * @return
     */
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceiptDownScheduleValidator();
    }
}
