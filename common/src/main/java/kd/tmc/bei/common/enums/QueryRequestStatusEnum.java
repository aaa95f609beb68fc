/*
 * State of a transaction-detail query request, stored as "nostart", "failed" or "success". Each
 * constant carries a localized label returned by getName.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 交易明细查询请求状态
 */
public enum QueryRequestStatusEnum {

    NOSTART(new MultiLangEnumBridge("未开始", "QueryRequestStatusEnum_0", "tmc-bei-common"), "nostart"),
    FAILED(new MultiLangEnumBridge("失败", "QueryRequestStatusEnum_1", "tmc-bei-common"), "failed"),
    SUCCESS(new MultiLangEnumBridge("成功", "QueryRequestStatusEnum_2", "tmc-bei-common"), "success");

    private MultiLangEnumBridge name;
    private String value;

    private QueryRequestStatusEnum(MultiLangEnumBridge name, String value) {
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
