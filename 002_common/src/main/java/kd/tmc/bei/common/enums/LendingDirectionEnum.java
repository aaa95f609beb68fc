package kd.tmc.bei.common.enums;

/**
 * 借贷方向（OCR识别的回单交易类型）
 */
public enum LendingDirectionEnum {

    IN("1"); // 收入，其余为支出

    private String direct;

    private LendingDirectionEnum(String direct) {
        this.direct = direct;
    }

    public String getDirect() {
        return direct;
    }
}
