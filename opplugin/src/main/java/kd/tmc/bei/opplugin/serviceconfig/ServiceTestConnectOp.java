/*
 * Operation plugin that plugs ServiceTestConnectService in as the business service of
 * TmcOperationServicePlugIn, overriding nothing else.
 */
package kd.tmc.bei.opplugin.serviceconfig;

import kd.tmc.bei.business.opservice.serviceconfig.ServiceTestConnectService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * describe: 服务测试操作对象
 **/
public class ServiceTestConnectOp extends TmcOperationServicePlugIn {

	@Override
	public ITmcBizOppService getBizOppService() {
		return new ServiceTestConnectService();
	}
}
