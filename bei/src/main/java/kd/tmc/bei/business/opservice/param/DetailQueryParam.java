/*
 * Plain holder for the begin and end dates of a transaction-detail query; both start null and
 * nothing checks their order.
 */
package kd.tmc.bei.business.opservice.param;

import java.util.Date;

/**
 * 交易明细查询参数：查询期间
 */
public class DetailQueryParam {

    private Date beginDate;
    private Date endDate;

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
}
