/*
 * Maps each bill status to a one-letter stored code and a localized label that MultiLangEnumBridge
 * loads when it is asked for. The static getName turns a stored code back into that label.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum BillStatusEnum {

    SAVE(new MultiLangEnumBridge("暂存", "BillStatusEnum_0", "tmc-bei-common"), "A"),
    SUBMIT(new MultiLangEnumBridge("已提交", "BillStatusEnum_1", "tmc-bei-common"), "B"),
    AUDIT(new MultiLangEnumBridge("已审核", "BillStatusEnum_2", "tmc-bei-common"), "C"),
    PAY(new MultiLangEnumBridge("已付款", "BillStatusEnum_3", "tmc-bei-common"), "D"),
    BEING(new MultiLangEnumBridge("银企处理中", "BillStatusEnum_4", "tmc-bei-common"), "E"),
    RENOTE(new MultiLangEnumBridge("退票", "BillStatusEnum_5", "tmc-bei-common"), "F"),
    CHARGEBANK(new MultiLangEnumBridge("已退单", "BillStatusEnum_6", "tmc-bei-common"), "G"),
    DEAD(new MultiLangEnumBridge("已作废", "BillStatusEnum_7", "tmc-bei-common"), "H"),
    REFUND(new MultiLangEnumBridge("退款", "BillStatusEnum_8", "tmc-bei-common"), "I"),
    DRAFTING(new MultiLangEnumBridge("票据处理中", "BillStatusEnum_9", "tmc-bei-common"), "J");

    private MultiLangEnumBridge name;
    private String value;

    private BillStatusEnum(MultiLangEnumBridge name, String value) {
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
     * Scans every constant and compares codes with case-sensitive equals. It returns the label of
     * the first match, or null when no code matches, which includes a null argument. For example,
     * "C" gives the audited label and "c" gives null.
     */
    public static String getName(String value) {
        String name = null;
        for (BillStatusEnum status : BillStatusEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }
}
