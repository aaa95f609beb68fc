/*
 * Balance direction codes, stored as the lower-case strings "credit" and "debit". getName returns
 * the localized label through loadKDString.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 余额方向
 */
public enum BalanceDirectionEnum {

    CREDIT(new MultiLangEnumBridge("贷", "BalanceDirectionEnum_0", "tmc-bei-common"), "credit"),
    /**
     * Callers compare stored data with getValue, not with the constant name, which is upper case.
     */
    DEBIT(new MultiLangEnumBridge("借", "BalanceDirectionEnum_1", "tmc-bei-common"), "debit");

    private MultiLangEnumBridge name;
    private String value;

    private BalanceDirectionEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
