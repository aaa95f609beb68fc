/*
 * Supplies both hooks of TmcOperationServicePlugIn for the detail download progress operation:
 * getBizOppService returns a new DetailDownScheduleService and getBizOppValidator a new
 * DetailDownScheduleValidator.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.DetailDownScheduleService;
import kd.tmc.bei.business.validate.detail.DetailDownScheduleValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * <p>@description:交易明细下载进度操作插件</p>
 */
public class TransDetailDownScheduleOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new DetailDownScheduleService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new DetailDownScheduleValidator();
	}

}
