package kd.tmc.bei.business.validate.bankpay;

import kd.tmc.bei.business.validate.BankBitBackValidator;

/**
 * 银行付款单确认回退校验。
 */
public class BankPayingBitBackValidator extends BankBitBackValidator {
}
