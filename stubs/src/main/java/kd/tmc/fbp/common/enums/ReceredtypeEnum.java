// Stand-in for the foundation's receipt/payment entry state of a transaction detail: "0" pending,
// "1" being matched (the lock state of the project's SQL), "3" entered.
package kd.tmc.fbp.common.enums;

public enum ReceredtypeEnum {

    Pending("0"), ACCOUNTED("3");

    private final String value;

    ReceredtypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
