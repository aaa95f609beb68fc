/*
 * Gates sending a confirmed account-status result back to the bank. The linked bank account must
 * have the bank-enterprise interface enabled, the status query must have succeeded, and a
 * confirmation result must be filled in.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户状态结果回传校验：账户须已设置银企接口，银行已返回状态，且已填确认结果
 */
public class ElecBalanceStateAccCommitBeValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject stateAcc = dataEntity.getDataEntity();
            String accountNo = stateAcc.getString("accountbank.bankaccountnumber");
            // The checks run in this order and stop at the first failure, so an account without
            // the interface is never tested for query status or confirmation.
            if (!stateAcc.getBoolean("accountbank.issetbankinterface")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s未设置银企接口，不能回传结果。",
                        "ElecBalanceStateAccCommitBeValidator_0", "tmc-bei-business", accountNo));
            } else if (!"success".equals(stateAcc.getString("querystatus"))) {
                // Only the exact text "success" passes; any other querystatus, including a blank
                // one, is rejected here.
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s的账户状态还未查询成功，不能回传结果。",
                        "ElecBalanceStateAccCommitBeValidator_1", "tmc-bei-business", accountNo));
            } else if (stateAcc.getString("confirmresult").isEmpty()) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s没有确认结果，不能回传结果。",
                        "ElecBalanceStateAccCommitBeValidator_2", "tmc-bei-business", accountNo));
            }
        }
    }
}
