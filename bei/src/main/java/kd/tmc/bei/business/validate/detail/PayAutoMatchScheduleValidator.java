/*
 * Rejects a scheduled payment auto-match run whose start date is after its end date. Both dates
 * are read once from the operation variables, not from the records.
 */
package kd.tmc.bei.business.validate.detail;

import java.util.Date;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.bei.business.helper.ElecHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 付款对账定时任务校验：开始日期不能晚于结束日期
 */
public class PayAutoMatchScheduleValidator extends AbstractTmcBizOppValidator {

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) {
        Date startDate = ElecHelper.getDate(getOption().getVariables(), "startdate");
        Date endDate = ElecHelper.getDate(getOption().getVariables(), "enddate");
        // The comparison is strict, so equal start and end dates pass. On failure every entity in
        // the batch gets the same message, and an empty batch reports nothing.
        if (startDate.after(endDate)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                addErrorMessage(dataEntity, ResManager.loadKDString("结束日期需要大于开始日期。",
                        "PayAutoMatchScheduleValidator_0", "tmc-bei-business"));
            }
        }
    }
}
