/*
 * Operation plugin whose only override supplies an UpdateStateValidator as business validator,
 * leaving the rest of the operation flow to TmcOperationServicePlugIn.
 */
package kd.tmc.bei.opplugin.updatestate;

import kd.tmc.bei.business.validate.updatestate.UpdateStateValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * describe: 更新银企联状态操作实现
 **/
public class UpdateStateOp extends TmcOperationServicePlugIn {

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new UpdateStateValidator();
	}
}
