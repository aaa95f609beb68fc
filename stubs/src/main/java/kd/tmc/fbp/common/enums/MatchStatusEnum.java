// Stand-in for the foundation's smart-match state of a transaction detail.
package kd.tmc.fbp.common.enums;

public enum MatchStatusEnum {

    UNSMARTMATCH("0"), SMARTMATCH("1");

    private final String value;

    MatchStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
