/*
 * Booking state of a transaction detail. Only "0", awaiting booking, is defined. The tests read
 * this value back after a cancel.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 交易明细入账状态
 */
public enum ReceredTypeEnum {

    UNRECERED(new MultiLangEnumBridge("待入账", "ReceredTypeEnum_0", "tmc-bei-common"), "0");

    private MultiLangEnumBridge name;
    private String value;

    private ReceredTypeEnum(MultiLangEnumBridge name, String value) {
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
