package kd.tmc.bei.business.validate.workbench;

/**
 * 收款流水撤销入账校验：与付款流水的校验相同
 */
public class RecCancelEnterValidator extends PassiveCancelEnterValidator {
}
