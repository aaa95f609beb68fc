package kd.tmc.bei.business.validate.banktrans;

import kd.tmc.bei.business.validate.BankBitBackValidator;

/**
 * 银行调拨单确认回退校验。
 */
public class BankTransBitBackValidator extends BankBitBackValidator {
}
