package kd.tmc.bei.common.enums;

/**
 * 交易明细匹配的业务单据类型
 */
public enum SourceBillTypeEnum {

    AGENTPAYBILL("cas_agentpaybill"), // 代发单
    PAYBILL("cas_paybill"), // 付款单
    RECBILL("cas_recbill"), // 收款单
    TRANSDOWNBILL("fca_transdownbill"), // 资金下拨单
    TRANSUPBILL("fca_transupbill"), // 资金上划单
    TRANSHANDLEBILL("ifm_transhandlebill"); // 交易处理单

    private String value;

    private SourceBillTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
