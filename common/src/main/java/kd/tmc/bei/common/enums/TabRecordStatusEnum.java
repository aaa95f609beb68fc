/*
 * Pairs the two recording states, not recorded ("1") and recorded ("2"), with localized labels.
 * getName maps a stored code back to its label.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum TabRecordStatusEnum {

    NORECORD(new MultiLangEnumBridge("未入账", "ReceredTypeEnum_3", "tmc-bei-common"), "1"),
    ALRECORD(new MultiLangEnumBridge("已入账", "ReceredTypeEnum_2", "tmc-bei-common"), "2");

    private MultiLangEnumBridge name;
    private String value;

    private TabRecordStatusEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match. Any other code, including null, yields null.
     */
    public static String getName(String value) {
        String name = null;
        for (TabRecordStatusEnum type : TabRecordStatusEnum.values()) {
            if (type.getValue().equals(value)) {
                name = type.getName();
                break;
            }
        }
        return name;
    }
}
