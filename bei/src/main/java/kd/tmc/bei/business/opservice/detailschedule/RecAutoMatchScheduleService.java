/*
 * Reuses the inherited automatic-matching schedule and overrides only its two hooks: the records
 * come from the bei_intelrec entity, and the business types handed to matching are receipt and
 * transfer-up.
 */
package kd.tmc.bei.business.opservice.detailschedule;

import java.util.Arrays;
import java.util.List;

import kd.tmc.fbp.common.enums.MatchBizTypeEnum;

/**
 * 收款对账定时任务：收款交易明细与收款单、上划单智能匹配并入账
 */
public class RecAutoMatchScheduleService extends PayAutoMatchScheduleService {

    @Override
    protected String getEntity() {
        return "bei_intelrec";
    }

    @Override
    protected List<MatchBizTypeEnum> getBizTypes() {
        return Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP);
    }
}
