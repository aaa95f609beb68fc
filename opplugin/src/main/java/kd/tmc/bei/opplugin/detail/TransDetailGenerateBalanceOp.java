/*
 * Returns a new DetailGenerateBalanceService from getBizOppService and null from
 * getBizOppValidator, so this operation supplies no validator object to TmcOperationServicePlugIn.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.DetailGenerateBalanceService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * <p>@description:交易明细生成余额操作插件</p>
 */
public class TransDetailGenerateBalanceOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new DetailGenerateBalanceService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}

}
