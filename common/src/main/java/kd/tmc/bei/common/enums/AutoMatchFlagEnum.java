/*
 * Match state stored on a business bill and on its entries. Each constant pairs a localized
 * display name with the code written to the field, and getName resolves the text through
 * loadKDString on every call.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 业务单据（分录）的匹配标志
 */
public enum AutoMatchFlagEnum {

    NONE(new MultiLangEnumBridge("未匹配", "AutoMatchFlagEnum_0", "tmc-bei-common"), "0"),
    ALL(new MultiLangEnumBridge("全部匹配", "AutoMatchFlagEnum_1", "tmc-bei-common"), "1"),
    /**
     * The automatch test expects this code on an agent bill head while one entry is fully matched
     * ("1") and another is still open.
     */
    PART(new MultiLangEnumBridge("部分匹配", "AutoMatchFlagEnum_2", "tmc-bei-common"), "2");

    private MultiLangEnumBridge name;
    private String value;

    private AutoMatchFlagEnum(MultiLangEnumBridge name, String value) {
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
