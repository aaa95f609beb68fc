/*
 * Carries one recognized receipt's fields exactly as strings. Nothing is parsed or validated here:
 * amounts, dates and directions keep whatever text recognition produced. toString serializes the
 * bean with fastjson through its getters, so the output keys follow the getter names (famount,
 * fcurrency, …). Fields still null are left out under fastjson's default settings.
 */
package kd.tmc.bei.common.constants;

import com.alibaba.fastjson.JSON;

/**
 * OCR识别出的回单明细：金额、币别、收付款账号、交易日期、流水号、借贷方向、摘要、交易号
 */
public class ReceiptRecongnizeDetail {

    /**
     * Kept as text, so any conversion to a number, and any failure on malformed input, happens in
     * the caller.
     */
    private String famount;

    private String fcurrency;

    private String fpayeeAccount;

    private String fpaymentAccount;

    /**
     * No date format is imposed. The value is whatever the recognizer returned.
     */
    private String ftradeDate;

    private String ftradeId;

    /**
     * LendingDirectionEnum lists the codes for this field: "1" for income and "2" for expense.
     */
    private String ftradeType;

    private String fabstract;

    private String ftradeNumber;

    public String getFamount() {
        return famount;
    }

    public void setFamount(String famount) {
        this.famount = famount;
    }

    public String getFcurrency() {
        return fcurrency;
    }

    public void setFcurrency(String fcurrency) {
        this.fcurrency = fcurrency;
    }

    public String getFpayeeAccount() {
        return fpayeeAccount;
    }

    public void setFpayeeAccount(String fpayeeAccount) {
        this.fpayeeAccount = fpayeeAccount;
    }

    public String getFpaymentAccount() {
        return fpaymentAccount;
    }

    public void setFpaymentAccount(String fpaymentAccount) {
        this.fpaymentAccount = fpaymentAccount;
    }

    public String getFtradeDate() {
        return ftradeDate;
    }

    public void setFtradeDate(String ftradeDate) {
        this.ftradeDate = ftradeDate;
    }

    public String getFtradeId() {
        return ftradeId;
    }

    public void setFtradeId(String ftradeId) {
        this.ftradeId = ftradeId;
    }

    public String getFtradeType() {
        return ftradeType;
    }

    public void setFtradeType(String ftradeType) {
        this.ftradeType = ftradeType;
    }

    public String getFabstract() {
        return fabstract;
    }

    public void setFabstract(String fabstract) {
        this.fabstract = fabstract;
    }

    public String getFtradeNumber() {
        return ftradeNumber;
    }

    public void setFtradeNumber(String ftradeNumber) {
        this.ftradeNumber = ftradeNumber;
    }

    /**
     * Meant for logging a whole recognized receipt on one line.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
