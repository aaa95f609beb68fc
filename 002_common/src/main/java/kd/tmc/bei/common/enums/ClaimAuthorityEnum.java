package kd.tmc.bei.common.enums;

/**
 * 收款认领权限类型：认领通知单上参与认领的用户、用户组、组织和角色
 */
public enum ClaimAuthorityEnum {

    USER("user"), // 用户
    USERGROUP("usergroup"), // 用户组
    USERORG("org"), // 组织
    ROLER("role"); // 角色

    private String value;

    private ClaimAuthorityEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
