/*
 * Decides for each transaction detail whether it may be deleted. It checks entry state, then claim
 * notice, then linked bills, and reports only the first reason that applies.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * <p>@description:交易明细删除校验</p>
 * Refuses details that are entered (or being entered), claimed, or matched with bills.
 */
public class TransDetailDeleteValidator extends AbstractTmcBizOppValidator {

    /**
     * Resource project name shared by the three localized messages below.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-business";

    @Override
    public List<String> getSelector() {
        // Lists exactly the fields that validate reads, so keep it in step when a check is added
        // or changed.
        return Arrays.asList("billno", "receredtype", "claimnoticebillno", "recedbillentry");
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject detail = dataEntity.getDataEntity();
            String billNo = detail.getString("billno");
            String receredType = detail.getString("receredtype");
            // A blank receredtype counts the same as the unentered value. Any other value blocks
            // deletion, which the message words as entered or being entered.
            if (StringUtils.isNotBlank(receredType) && !ReceredTypeEnum.UNRECERED.getValue().equals(receredType)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易明细%s已入账或正在入账，不能删除。",
                        "TransDetailDeleteValidator_0", SYSTEM_TYPE, billNo));
            } else if (StringUtils.isNotBlank(detail.getString("claimnoticebillno"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易明细%s已发起认领通知，不能删除。",
                        "TransDetailDeleteValidator_1", SYSTEM_TYPE, billNo));
            } else if (!detail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
                // Reached only when the detail is unentered and has no claim notice; any row in
                // recedbillentry means it is linked to receipt or payment bills.
                addErrorMessage(dataEntity, ResManager.loadKDString("交易明细%s已关联收付款单据，不能删除。",
                        "TransDetailDeleteValidator_2", SYSTEM_TYPE, billNo));
            }
        }
    }
}
