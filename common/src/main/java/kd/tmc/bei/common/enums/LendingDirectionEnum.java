/*
 * Income and expense codes for recognized receipts, "1" and "2".
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 借贷方向（OCR识别的回单交易类型）
 */
public enum LendingDirectionEnum {

    IN(new MultiLangEnumBridge("收入", "LendingDirectionEnum_0", "tmc-bei-common"), "1"),
    OUT(new MultiLangEnumBridge("支出", "LendingDirectionEnum_1", "tmc-bei-common"), "2");

    private MultiLangEnumBridge name;
    /**
     * Unlike the other enums, the code is read through getDirect, not getValue.
     */
    private String direct;

    private LendingDirectionEnum(MultiLangEnumBridge name, String direct) {
        this.name = name;
        this.direct = direct;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getDirect() {
        return direct;
    }
}
