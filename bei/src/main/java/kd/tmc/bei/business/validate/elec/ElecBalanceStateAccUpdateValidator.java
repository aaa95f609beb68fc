/*
 * Checks an account-status update: a target status must be chosen in the operation, and records
 * whose confirmation result has already been committed to the bank cannot change.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户状态更新校验：须选定状态，确认结果已回传银行的记录不能再更新
 */
public class ElecBalanceStateAccUpdateValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject stateAcc = dataEntity.getDataEntity();
            String accountNo = stateAcc.getString("accountbank.bankaccountnumber");
            // acctstatus comes from the operation variables with "" as the default, so a missing
            // choice and an empty one both fail. The result is the same for every record and takes
            // precedence over the commit check.
            if (getOption().getVariableValue("acctstatus", "").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("请选择要更新的账户状态。",
                        "ElecBalanceStateAccUpdateValidator_0", "tmc-bei-business"));
            } else if ("success".equals(stateAcc.getString("commitstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s的确认结果已回传银行，不能更新账户状态。",
                        "ElecBalanceStateAccUpdateValidator_1", "tmc-bei-business", accountNo));
            }
        }
    }
}
