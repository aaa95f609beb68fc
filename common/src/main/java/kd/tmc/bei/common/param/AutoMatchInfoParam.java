/*
 * Carries the facts of one match as a serializable value. On one side are the source entity and
 * the transaction detail; on the other are the matched bill type, number, id and entry id, with
 * currency, trace type, amount, bank check flag and business date. All fields are set once in the
 * constructor and only read afterwards. detailBillNo has no getter and is used only by toString,
 * and currencyId is neither returned nor printed.
 */
package kd.tmc.bei.common.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

/**
 * 自动匹配参数：一条交易明细与一张业务单据（或其分录）的匹配信息，经分布式事务的 CommonParam 传递
 */
public class AutoMatchInfoParam implements Serializable {

    /**
     * A fixed version id lets serialized instances written by one build be read by another, as
     * long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String sourceEntity;
    private String detailBillNo;
    private long transDetailId;
    private String recedBillType;
    private String recedBillNumber;
    private long recedBillId;
    private long recedBillEntryId;
    private long currencyId;
    private String traceType;
    private BigDecimal amount;
    private String bankCheckFlag;
    private Date bizDate;

    /**
     * All twelve values are positional, and neighbouring arguments often share a type: two String
     * pairs, and the three longs recedBillId, recedBillEntryId and currencyId. A swap among them
     * still compiles. The BigDecimal and Date references are stored as given.
     */
    public AutoMatchInfoParam(String sourceEntity, String detailBillNo, long transDetailId, String recedBillType,
                              String recedBillNumber, long recedBillId, long recedBillEntryId, long currencyId,
                              String traceType, BigDecimal amount, String bankCheckFlag, Date bizDate) {
        this.sourceEntity = sourceEntity;
        this.detailBillNo = detailBillNo;
        this.transDetailId = transDetailId;
        this.recedBillType = recedBillType;
        this.recedBillNumber = recedBillNumber;
        this.recedBillId = recedBillId;
        this.recedBillEntryId = recedBillEntryId;
        this.currencyId = currencyId;
        this.traceType = traceType;
        this.amount = amount;
        this.bankCheckFlag = bankCheckFlag;
        this.bizDate = bizDate;
    }

    public String getSourceEntity() {
        return sourceEntity;
    }

    public long getTransDetailId() {
        return transDetailId;
    }

    public String getRecedBillType() {
        return recedBillType;
    }

    public String getRecedBillNumber() {
        return recedBillNumber;
    }

    public long getRecedBillId() {
        return recedBillId;
    }

    public long getRecedBillEntryId() {
        return recedBillEntryId;
    }

    public String getTraceType() {
        return traceType;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getBankCheckFlag() {
        return bankCheckFlag;
    }

    public Date getBizDate() {
        return bizDate;
    }

    @Override
    public String toString() {
        // Prints, for example, "AutoMatchInfoParam{bei_intelpay:D1(1) -> cas_paybill:P1(11/0),
        // amount=100.00}". Currency, trace type, bank check flag and date are left out, and a null
        // amount prints as null.
        return "AutoMatchInfoParam{" + sourceEntity + ":" + detailBillNo + "(" + transDetailId + ") -> " + recedBillType + ":"
                + recedBillNumber + "(" + recedBillId + "/" + recedBillEntryId + "), amount=" + amount + "}";
    }
}
