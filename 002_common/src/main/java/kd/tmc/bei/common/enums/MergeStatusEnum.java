package kd.tmc.bei.common.enums;

/**
 * 认领通知单的合并状态
 */
public enum MergeStatusEnum {

    MARFED("1"); // 已合并

    private String value;

    private MergeStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
