/*
 * Registers a confirm-rollback operation that runs no operation service of its own; it only checks
 * the selected bills with BankAgentBitBackValidator.
 */
package kd.tmc.bei.opplugin.agentpay;

import kd.tmc.bei.business.validate.bankagent.BankAgentBitBackValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/*
*   代发单确认回退操作，仅做校验
*/
public class BankAgentPayBillConfirmBitBackOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new BankAgentBitBackValidator();
    }

}
