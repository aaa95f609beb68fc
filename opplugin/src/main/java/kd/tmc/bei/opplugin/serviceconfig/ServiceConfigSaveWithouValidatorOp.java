/*
 * Save operation plugin for service configuration that supplies ServiceCfgSaveNoValidatorService
 * as its business service and returns null from getBizOppValidator instead of a validator
 * instance.
 */
package kd.tmc.bei.opplugin.serviceconfig;

import kd.tmc.bei.business.opservice.serviceconfig.ServiceCfgSaveNoValidatorService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * describe: 配置信息保存操作，无校验逻辑
 **/
public class ServiceConfigSaveWithouValidatorOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ServiceCfgSaveNoValidatorService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return null;
	}
}
