package kd.tmc.bei.common.enums;

/**
 * 交易明细入账状态
 */
public enum ReceredTypeEnum {

    UNRECERED("0"); // 待入账

    private String value;

    private ReceredTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
