/*
 * One recognized receipt: an error text plus the recognized detail, which may be null until set.
 */
package kd.tmc.bei.common.constants;

/**
 * OCR识别出的一张回单：错误信息与识别明细
 */
public class ReceiptInfoBean {

    /**
     * Starts as an empty string rather than null, so getErrorInfo can be tested with isEmpty
     * before any setter runs.
     */
    private String errorInfo = "";

    private ReceiptRecongnizeDetail recongnizeDetail;

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public ReceiptRecongnizeDetail getRecongnizeDetail() {
        return recongnizeDetail;
    }

    public void setRecongnizeDetail(ReceiptRecongnizeDetail recongnizeDetail) {
        this.recongnizeDetail = recongnizeDetail;
    }
}
