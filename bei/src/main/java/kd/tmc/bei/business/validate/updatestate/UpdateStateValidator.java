/*
 * Allows updating the bank-enterprise link status only for bills whose billstatus equals the
 * in-process value; every other bill gets an error with its bill number.
 */
package kd.tmc.bei.business.validate.updatestate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 更新银企联状态校验：只有银企处理中的单据可以更新状态。
 */
public class UpdateStateValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (!BillStatusEnum.BEING.getValue().equals(bill.getString("billstatus"))) {
                // The localized text is loaded first, and then the bill number fills its %s
                // through String.format.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%s不是银企处理中状态，不能更新银企联状态。",
                        "UpdateStateValidator_0", "tmc-bei-business"), bill.getString("billno")));
            }
        }
    }
}
