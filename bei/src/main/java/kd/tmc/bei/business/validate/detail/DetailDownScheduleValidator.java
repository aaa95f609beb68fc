/*
 * Rejects transaction-detail download for a bank account that lacks the bank interface or whose
 * status is not exactly normal, putting the account number in the message. Other accounts pass
 * with no message.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 交易明细下载调度校验：账户须已开通银企接口且为正常状态
 */
public class DetailDownScheduleValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject accountBank = dataEntity.getDataEntity();
            String accountNumber = accountBank.getString("bankaccountnumber");
            // The checks are exclusive: an account without the interface gets only that error,
            // even if its status is not normal either.
            if (!accountBank.getBoolean("issetbankinterface")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账户：%s未开通银企接口，不能下载交易明细。",
                        "DetailDownScheduleValidator_0", "tmc-bei-business", accountNumber));
            } else if (!"normal".equals(accountBank.getString("acctstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账户：%s不是正常状态，不能下载交易明细。",
                        "DetailDownScheduleValidator_1", "tmc-bei-business", accountNumber));
            }
        }
    }
}
