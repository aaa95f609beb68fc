/*
 * Blocks rule matching for any transaction detail whose receredtype equals the accounted value;
 * every other value, including a blank one, passes.
 */
package kd.tmc.bei.business.validate.detail;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 收付规则匹配校验：已入账的交易明细不能匹配
 */
public class RecPayRuleMatchValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // 已入账
            if (ReceredtypeEnum.ACCOUNTED.getValue().equals(dataEntity.getDataEntity().getString("receredtype"))) {
                // The message names each accounted detail by its bill number, so a batch lists
                // every blocked detail separately.
                addErrorMessage(dataEntity, ResManager.loadKDString("交易明细编号：%s已入账，不能进行收付规则匹配。",
                        "RecPayRuleMatchValidator_0", "tmc-bei-business", dataEntity.getBillNo()));
            }
        }
    }
}
