// Stand-in for the foundation library's bank-link detail query: account, currency, period, the
// page reached and whether the download is still going (success) or done (last page).
package kd.tmc.fbp.service.ebservice.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class DetailQueryInfo {

    private DynamicObject bankAcct;
    private DynamicObject curr;
    private Date beginDate;
    private Date endDate;
    private boolean asyncTask;
    private boolean downloadFromBank;
    private boolean schedule;
    private long requestId;
    private Long orgId;
    private int pageNo;
    private boolean success = true;
    private boolean lastPage;

    public DynamicObject getBankAcct() {
        return bankAcct;
    }

    public void setBankAcct(DynamicObject bankAcct) {
        this.bankAcct = bankAcct;
    }

    public DynamicObject getCurr() {
        return curr;
    }

    public void setCurr(DynamicObject curr) {
        this.curr = curr;
    }

    public Date getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(Date beginDate) {
        this.beginDate = beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setAsyncTask(boolean asyncTask) {
        this.asyncTask = asyncTask;
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
        this.downloadFromBank = downloadFromBank;
    }

    public void setSchedule(boolean schedule) {
        this.schedule = schedule;
    }

    public void setRequestId(long requestId) {
        this.requestId = requestId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public boolean isLastPage() {
        return lastPage;
    }

    public void setLastPage(boolean lastPage) {
        this.lastPage = lastPage;
    }
}
