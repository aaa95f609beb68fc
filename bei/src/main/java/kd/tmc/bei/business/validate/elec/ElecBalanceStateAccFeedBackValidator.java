/*
 * Gates sending the account status back: the linked bank account needs the bank-enterprise
 * interface, and the confirmation result must already have been committed successfully.
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户状态回传校验：账户须已设置银企接口，且确认结果已回传成功
 */
public class ElecBalanceStateAccFeedBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject stateAcc = dataEntity.getDataEntity();
            // The account number comes through the accountbank reference and is used only to label
            // the messages.
            String accountNo = stateAcc.getString("accountbank.bankaccountnumber");
            if (!stateAcc.getBoolean("accountbank.issetbankinterface")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s未设置银企接口，不能回传状态。",
                        "ElecBalanceStateAccFeedBackValidator_0", "tmc-bei-business", accountNo));
            } else if (!"success".equals(stateAcc.getString("commitstatus"))) {
                // commitstatus must be exactly "success". When the interface is also missing, only
                // the interface message is added.
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s的确认结果还未回传成功，不能回传状态。",
                        "ElecBalanceStateAccFeedBackValidator_1", "tmc-bei-business", accountNo));
            }
        }
    }
}
