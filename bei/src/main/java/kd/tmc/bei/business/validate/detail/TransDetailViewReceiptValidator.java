/*
 * Allows viewing the receipt only for transaction details already matched with an electronic
 * receipt; each unmatched detail gets an error naming its bill number.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 交易明细查看回单校验：须已匹配电子回单
 */
public class TransDetailViewReceiptValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Only a true flag passes, and the message uses the framework's bill number rather
            // than a field read here.
            if (!dataEntity.getDataEntity().getBoolean("ismatchereceipt")) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易明细编号：%s未匹配电子回单。",
                        "TransDetailViewReceiptValidator_0", "tmc-bei-business", dataEntity.getBillNo()));
            }
        }
    }
}
