// Stand-in for the foundation's business types that details are matched with; the value is the
// bill entity of the type.
package kd.tmc.fbp.common.enums;

public enum MatchBizTypeEnum {

    PAY("cas_paybill"), AGENTPAY("cas_agentpaybill"), TRANSDOWN("fca_transdownbill"), TRANSHANDLE("ifm_transhandlebill"),
    REC("cas_recbill"), TRANSUP("fca_transupbill");

    private final String value;

    MatchBizTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
