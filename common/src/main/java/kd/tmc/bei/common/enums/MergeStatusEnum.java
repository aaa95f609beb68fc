/*
 * Merge status of a claim notice. Only the merged state, stored as "1", is defined.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 认领通知单的合并状态
 */
public enum MergeStatusEnum {

    /**
     * The constant is spelled MARFED, so references must use that spelling.
     */
    MARFED(new MultiLangEnumBridge("已合并", "MergeStatusEnum_0", "tmc-bei-common"), "1");

    private MultiLangEnumBridge name;
    private String value;

    private MergeStatusEnum(MultiLangEnumBridge name, String value) {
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
