/*
 * Business bills a transaction detail can be matched to. Each value is the entity number of that
 * bill, for example cas_paybill or cas_agentpaybill, so a value can be passed straight to a load
 * call or used as the bill type in a match row.
 */
package kd.tmc.bei.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

/**
 * 交易明细匹配的业务单据类型
 */
public enum SourceBillTypeEnum {

    AGENTPAYBILL(new MultiLangEnumBridge("代发单", "SourceBillTypeEnum_0", "tmc-bei-common"), "cas_agentpaybill"),
    PAYBILL(new MultiLangEnumBridge("付款单", "SourceBillTypeEnum_1", "tmc-bei-common"), "cas_paybill"),
    RECBILL(new MultiLangEnumBridge("收款单", "SourceBillTypeEnum_2", "tmc-bei-common"), "cas_recbill"),
    TRANSDOWNBILL(new MultiLangEnumBridge("资金下拨单", "SourceBillTypeEnum_3", "tmc-bei-common"), "fca_transdownbill"),
    TRANSUPBILL(new MultiLangEnumBridge("资金上划单", "SourceBillTypeEnum_4", "tmc-bei-common"), "fca_transupbill"),
    TRANSHANDLEBILL(new MultiLangEnumBridge("交易处理单", "SourceBillTypeEnum_5", "tmc-bei-common"), "ifm_transhandlebill");

    private MultiLangEnumBridge name;
    private String value;

    private SourceBillTypeEnum(MultiLangEnumBridge name, String value) {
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
