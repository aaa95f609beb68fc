// Stand-in for the foundation library's bank-link functions of an account.
package kd.tmc.fbp.common.enums;

public enum BankFuncEnum {

    RECEIPT("receipt");

    private final String value;

    BankFuncEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
