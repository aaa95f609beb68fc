/*
 * Blocks confirmation rollback for bills whose status is neither paid nor returned by the bank,
 * adding an error with the bill number and status name for each such bill. Declared abstract, it
 * is used through subclasses that add nothing of their own.
 */
package kd.tmc.bei.business.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 银企单据确认回退校验：只有银企结果已确认（已付款或已退单）的单据可以回退确认，其余单据报错。
 */
public abstract class BankBitBackValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // A null status also fails, since the comparison calls equals on the enum values.
            if (!BillStatusEnum.PAY.getValue().equals(billStatus) && !BillStatusEnum.CHARGEBANK.getValue().equals(billStatus)) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("单据%1$s的状态为“%2$s”，只有已付款或已退单的单据可以确认回退。",
                        "BankBitBackValidator_0", "tmc-bei-business"), bill.getString("billno"), BillStatusEnum.getName(billStatus)));
            }
        }
    }
}
