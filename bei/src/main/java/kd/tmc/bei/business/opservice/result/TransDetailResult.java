/*
 * Mutable holder for one page of a transaction-detail download, filled by the caller through
 * setters. The two lists start empty, and the getters return the held lists themselves, so callers
 * may add to them directly.
 */
package kd.tmc.bei.business.opservice.result;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.webapi.ebentity.biz.detail.Detail;

/**
 * 交易明细下载一页的结果：错误信息、银行返回的总笔数、下载进度（0 表示未在下载）、
 * 本页明细的银行流水号及明细
 */
public class TransDetailResult {

    /**
     * Starts empty rather than null.
     */
    private String errMsg = "";
    private int totalCount;
    private int progress;
    /**
     * The setters keep the given list itself, so later changes by the caller show through.
     */
    private List<String> detailIds = new ArrayList<>(10);
    private List<Detail> details = new ArrayList<>(10);

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(int totalCount) {
        this.totalCount = totalCount;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public List<String> getDetailIds() {
        return detailIds;
    }

    public void setDetailIds(List<String> detailIds) {
        this.detailIds = detailIds;
    }

    public List<Detail> getDetails() {
        return details;
    }

    public void setDetails(List<Detail> details) {
        this.details = details;
    }
}
