// Stand-in for the foundation library's report org query ways: by org view (else by permission).
package kd.tmc.fbp.common.enums;

public enum ReportOrgQueryWayEnum {
    ORGVIEW("orgview");

    private final String value;

    ReportOrgQueryWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
