/*
 * Allows a claim notice only for receipt details that are not yet accounted and have no notice
 * bill number. The checks run in order and stop at the first that fails, so each detail gets at
 * most one error, carrying its bill number.
 */
package kd.tmc.bei.business.validate.detail;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 通知认领校验：只有未入账、未发起认领通知的收款交易明细才能通知认领
 */
public class NoticeClaimValidator extends AbstractTmcBizOppValidator {

    private static final String SYSTEMTYPE = "tmc-bei-business";

    /**
     * Names the four fields that validate reads.
     */
    @Override
    public List<String> getSelector() {
        return new ArrayList<>(Arrays.asList("billno", "creditamount", "receredtype", "claimnoticebillno"));
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject detail = dataEntity.getDataEntity();
            String billno = detail.getString("billno");
            // Uses compareTo, not equals, so a stored 0.00 counts as zero; any non-zero credit
            // amount, negative included, passes this check.
            if (detail.getBigDecimal("creditamount").compareTo(BigDecimal.ZERO) == 0) {
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号：%s不是收款交易明细，不能通知认领。",
                        "NoticeClaimValidator_0", SYSTEMTYPE), billno));
            } else if (ReceredtypeEnum.ACCOUNTED.getValue().equals(detail.getString("receredtype"))) {
                // 已入账的交易明细不能通知认领
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号：%s已入账，不能通知认领。",
                        "NoticeClaimValidator_1", SYSTEMTYPE), billno));
            } else if (BeiHelper.isNotEmpty(detail.getString("claimnoticebillno"))) {
                // Any non-empty notice bill number means a notice already exists.
                addErrorMessage(dataEntity, String.format(ResManager.loadKDString("交易明细编号：%s已发起认领通知，不能重复通知认领。",
                        "NoticeClaimValidator_2", SYSTEMTYPE), billno));
            }
        }
    }
}
