/*
 * Kinds of grantee on a claim notice, each with a localized label and the code stored for it.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 收款认领权限类型：认领通知单上参与认领的用户、用户组、组织和角色
 */
public enum ClaimAuthorityEnum {

    USER(new MultiLangEnumBridge("用户", "ClaimAuthorityEnum_0", "tmc-bei-common"), "user"),
    USERGROUP(new MultiLangEnumBridge("用户组", "ClaimAuthorityEnum_1", "tmc-bei-common"), "usergroup"),
    /**
     * The stored code differs from the constant name here ("org" for USERORG, and "role" for ROLER
     * below). Matching stored data must therefore use getValue, not name() or valueOf.
     */
    USERORG(new MultiLangEnumBridge("组织", "ClaimAuthorityEnum_2", "tmc-bei-common"), "org"),
    ROLER(new MultiLangEnumBridge("角色", "ClaimAuthorityEnum_3", "tmc-bei-common"), "role");

    private MultiLangEnumBridge name;
    private String value;

    private ClaimAuthorityEnum(MultiLangEnumBridge name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getValue() {
        return value;
    }
}
