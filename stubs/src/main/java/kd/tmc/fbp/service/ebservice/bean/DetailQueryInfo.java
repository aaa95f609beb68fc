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

    // Options of the real query (async task, download from the bank, schedule, request, org):
    // the bank link stand-in answers the same whatever they are, so they are not kept.
    public void setAsyncTask(boolean asyncTask) {
    }

    public void setDownloadFromBank(boolean downloadFromBank) {
    }

    public void setSchedule(boolean schedule) {
    }

    public void setRequestId(long requestId) {
    }

    public void setOrgId(Long orgId) {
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
