package kd.tmc.bei.common.enums;

/**
 * 交易明细入账（收付款）方式
 */
public enum ReceredWayEnum {

    AUTOMATCH("automatch"), // 自动匹配
    HANDMATCH("handmatch"), // 手工关联
    BEIPAY("beipay"), // 银企付款
    RULE("rule"), // 规则生单
    HAND("hand"), // 手工生单
    HANDMERGE("handmerge"), // 合并生单
    CONFIRM("confirm"); // 确认入账

    private String value;

    private ReceredWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
