/*
 * How a transaction detail was booked. Each constant carries a localized label and a lower-case
 * code written to the detail.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 交易明细入账（收付款）方式
 */
public enum ReceredWayEnum {

    /**
     * The automatch run writes this code to a detail's receredway field, as the matching test
     * checks.
     */
    AUTOMATCH(new MultiLangEnumBridge("自动匹配", "ReceredWayEnum_0", "tmc-bei-common"), "automatch"),
    HANDMATCH(new MultiLangEnumBridge("手工关联", "ReceredWayEnum_1", "tmc-bei-common"), "handmatch"),
    BEIPAY(new MultiLangEnumBridge("银企付款", "ReceredWayEnum_2", "tmc-bei-common"), "beipay"),
    RULE(new MultiLangEnumBridge("规则生单", "ReceredWayEnum_3", "tmc-bei-common"), "rule"),
    HAND(new MultiLangEnumBridge("手工生单", "ReceredWayEnum_4", "tmc-bei-common"), "hand"),
    HANDMERGE(new MultiLangEnumBridge("合并生单", "ReceredWayEnum_5", "tmc-bei-common"), "handmerge"),
    CONFIRM(new MultiLangEnumBridge("确认入账", "ReceredWayEnum_6", "tmc-bei-common"), "confirm");

    private MultiLangEnumBridge name;
    private String value;

    private ReceredWayEnum(MultiLangEnumBridge name, String value) {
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
