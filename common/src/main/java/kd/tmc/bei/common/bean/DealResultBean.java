/*
 * Mutable holder for one result row of importing an electronic receipt file. It carries the
 * request id, the file name and URL, the recognition status with its failure reason, the raw json,
 * a pre-check status and validation text, and the account number. Every field starts null, and the
 * setters store values as given without checking them or linking one field to another.
 */
package kd.tmc.bei.common.bean;

/**
 * 电子回单文件引入的一行结果：文件、识别状态、校验状态与原因
 */
public class DealResultBean {

    private String requestId;

    private String fileName;

    private String fileURL;

    private String status;

    private String failureReason;

    /**
     * Kept as plain text. Nothing in this class parses it or checks it against the other fields.
     */
    private String json;

    private String preStatus;

    private String preValidate;

    private String accno;

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileURL() {
        return fileURL;
    }

    public void setFileURL(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public void setFailureReason(String failureReason) {
        this.failureReason = failureReason;
    }

    public String getJson() {
        return json;
    }

    public void setJson(String json) {
        this.json = json;
    }

    public String getPreStatus() {
        return preStatus;
    }

    public void setPreStatus(String preStatus) {
        this.preStatus = preStatus;
    }

    public String getPreValidate() {
        return preValidate;
    }

    public void setPreValidate(String preValidate) {
        this.preValidate = preValidate;
    }

    public String getAccno() {
        return accno;
    }

    public void setAccno(String accno) {
        this.accno = accno;
    }
}
