package kd.tmc.bei.business.validate.bankagent;

import kd.tmc.bei.business.validate.BankBitBackValidator;

/**
 * 代发单确认回退校验。
 */
public class BankAgentBitBackValidator extends BankBitBackValidator {
}
