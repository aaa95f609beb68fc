/*
 * Registers the bank balance download operation, using BalanceDownScheduleValidator to check the
 * selection and BalanceDownScheduleService to run it.
 */
package kd.tmc.bei.opplugin.balance;

import kd.tmc.bei.business.opservice.balance.BalanceDownScheduleService;
import kd.tmc.bei.business.validate.balance.BalanceDownScheduleValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/*
 * 银行余额下载操作
 */
public class BalanceDownScheduleOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        // A new service object is returned on each call.
        return new BalanceDownScheduleService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        // A new validator object is returned on each call.
        return new BalanceDownScheduleValidator();
    }
}
