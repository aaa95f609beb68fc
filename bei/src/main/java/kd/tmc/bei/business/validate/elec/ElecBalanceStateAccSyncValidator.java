/*
 * Stops account-status synchronisation for records whose confirmation result has already been
 * committed to the bank, meaning their commitstatus is exactly "success".
 */
package kd.tmc.bei.business.validate.elec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 账户状态同步校验：确认结果已回传银行的记录不能再同步
 */
public class ElecBalanceStateAccSyncValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject stateAcc = dataEntity.getDataEntity();
            String accountNo = stateAcc.getString("accountbank.bankaccountnumber");
            // Any other commitstatus, blank included, lets the sync go ahead. Unlike the query and
            // commit checks, this check does not look at the interface setting.
            if ("success".equals(stateAcc.getString("commitstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("银行账号：%s的确认结果已回传银行，不能同步账户状态。",
                        "ElecBalanceStateAccSyncValidator_0", "tmc-bei-business", accountNo));
            }
        }
    }
}
