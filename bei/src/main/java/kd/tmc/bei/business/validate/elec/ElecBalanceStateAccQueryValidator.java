/*
 * Lets an account-status query run only when the linked bank account has the bank-enterprise
 * interface enabled; otherwise the error names the account number.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户状态查询校验：账户须已设置银企接口
 */
public class ElecBalanceStateAccQueryValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject stateAcc = dataEntity.getDataEntity();
            // Read through the accountbank reference and used only to label the message.
            String accountNo = stateAcc.getString("accountbank.bankaccountnumber");
            if (!stateAcc.getBoolean("accountbank.issetbankinterface")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s未设置银企接口，不能查询账户状态。",
                        "ElecBalanceStateAccQueryValidator_0", "tmc-bei-business", accountNo));
            }
        }
    }
}
