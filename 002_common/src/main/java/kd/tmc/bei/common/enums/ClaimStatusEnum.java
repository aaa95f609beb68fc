package kd.tmc.bei.common.enums;

/**
 * 认领通知单的认领状态
 */
public enum ClaimStatusEnum {

    WAIT("1"); // 待认领

    private String value;

    private ClaimStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
