package kd.tmc.bei.common.enums;

/**
 * 业务单据（分录）的匹配标志
 */
public enum AutoMatchFlagEnum {

    NONE("0"), // 未匹配
    ALL("1"), // 全部匹配
    PART("2"); // 部分匹配

    private String value;

    private AutoMatchFlagEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
