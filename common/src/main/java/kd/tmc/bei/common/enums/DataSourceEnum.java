/*
 * Maps each way a record can enter the system to a lowercase stored code and a localized label.
 * getName maps a code to its label with exact matching. getEnum maps a code to its constant and
 * ignores case.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 数据来源方式
 */
public enum DataSourceEnum {

    FROMBANK(new MultiLangEnumBridge("银企接口", "DataSourceEnum_0", "tmc-bei-common"), "frombank"),
    IMPORT(new MultiLangEnumBridge("模板引入", "DataSourceEnum_1", "tmc-bei-common"), "import"),
    MODIFY(new MultiLangEnumBridge("系统修复", "DataSourceEnum_2", "tmc-bei-common"), "modify"),
    RECEIPTGEN(new MultiLangEnumBridge("电子回单生成", "DataSourceEnum_3", "tmc-bei-common"), "receiptgen"),
    FROMIFM(new MultiLangEnumBridge("内部金融", "DataSourceEnum_4", "tmc-bei-common"), "fromifm"),
    FROMIMG(new MultiLangEnumBridge("图片引入", "DataSourceEnum_5", "tmc-bei-common"), "fromimg"),
    FROMAUTO(new MultiLangEnumBridge("自动生成", "DataSourceEnum_6", "tmc-bei-common"), "fromauto"),
    FROMSCHEDULE(new MultiLangEnumBridge("调度生成", "DataSourceEnum_7", "tmc-bei-common"), "fromschedule"),
    FILEIMPORT(new MultiLangEnumBridge("识别引入", "DataSourceEnum_8", "tmc-bei-common"), "fileimport");

    private MultiLangEnumBridge name;
    private String value;

    private DataSourceEnum(MultiLangEnumBridge name, String value) {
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
     * Case-sensitive lookup that stops at the first match. An unknown code, a differently cased
     * code or null returns null.
     */
    public static String getName(String value) {
        String name = null;
        for (DataSourceEnum status : DataSourceEnum.values()) {
            if (status.getValue().equals(value)) {
                name = status.getName();
                break;
            }
        }
        return name;
    }

    /**
     * Unlike getName, this matches with equalsIgnoreCase and keeps scanning after a hit. The codes
     * are distinct even ignoring case, so at most one constant can match. For example, "FromBank"
     * gives FROMBANK. Unknown or null input returns null, because equalsIgnoreCase(null) is false.
     */
    public static DataSourceEnum getEnum(String value) {
        DataSourceEnum ienum = null;
        for (DataSourceEnum status : DataSourceEnum.values()) {
            if (status.getValue().equalsIgnoreCase(value)) {
                ienum = status;
            }
        }
        return ienum;
    }
}
