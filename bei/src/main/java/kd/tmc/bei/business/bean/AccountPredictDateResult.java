/*
 * Holds a bank account with a flag fixed at construction; AccountBankHelper.computer sets the flag
 * true only when the account's predicted opening date falls after the end day.
 */
package kd.tmc.bei.business.bean;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 银行账户某银企功能的预计开通日期与查询期间的比较结果：permit为true时预计开通日期晚于结束日期
 */
public class AccountPredictDateResult {

    private final DynamicObject accountBank;

    private final boolean permit;

    public AccountPredictDateResult(DynamicObject accountBank, boolean permit) {
        this.accountBank = accountBank;
        this.permit = permit;
    }

    public DynamicObject getAccountBank() {
        return accountBank;
    }

    public boolean isPermit() {
        return permit;
    }
}
