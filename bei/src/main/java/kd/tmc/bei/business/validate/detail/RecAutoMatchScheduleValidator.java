package kd.tmc.bei.business.validate.detail;

/**
 * 收款对账定时任务校验：开始日期不能晚于结束日期
 */
public class RecAutoMatchScheduleValidator extends PayAutoMatchScheduleValidator {
}
