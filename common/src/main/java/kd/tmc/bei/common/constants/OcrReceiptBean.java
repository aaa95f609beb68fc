/*
 * Result of one OCR call. A caller reads errorCode and description, then takes the recognized
 * receipts from data.
 */
package kd.tmc.bei.common.constants;

import java.util.List;

/**
 * OCR识别结果：errorCode为"0"时识别成功，data为识别出的回单（JSONObject）
 */
public class OcrReceiptBean {

    private String errorCode;

    private String description;

    /**
     * Typed as List<Object>, so each element must be cast by the reader. The field stays null
     * until setData is called.
     */
    private List<Object> data;

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<Object> getData() {
        return data;
    }

    public void setData(List<Object> data) {
        this.data = data;
    }
}
