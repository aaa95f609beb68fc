/*
 * Claim status of a claim notice. Only the waiting state, code "1", is defined.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 认领通知单的认领状态
 */
public enum ClaimStatusEnum {

    WAIT(new MultiLangEnumBridge("待认领", "ClaimStatusEnum_0", "tmc-bei-common"), "1");

    private MultiLangEnumBridge name;
    private String value;

    private ClaimStatusEnum(MultiLangEnumBridge name, String value) {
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
