package kd.tmc.bei.common.enums;

/**
 * 交易明细查询请求状态
 */
public enum QueryRequestStatusEnum {

    NOSTART("nostart"), // 未开始
    FAILED("failed"), // 失败
    SUCCESS("success"); // 成功

    private String value;

    private QueryRequestStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
