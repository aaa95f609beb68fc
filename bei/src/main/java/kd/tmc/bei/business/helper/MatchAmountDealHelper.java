/*
 * Adds a matched amount to a business bill, or takes one off, and recomputes the match flag. When
 * an entry id is given, the same happens on that entry row. Every public method routes into the
 * private addMatchAmount that takes the bill type and entry id; it handles the header and finds
 * the entry row. The second private overload does the arithmetic on one object. Cancelling passes
 * a negated amount, so matching and cancelling share one path.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;

/**
 * 业务单据匹配金额处理：单据（分录）的已匹配金额 matchamount、未匹配金额 unmatchamount 与匹配标志，
 * 只处理单据（分录）上有这些字段的
 */
public class MatchAmountDealHelper {

    /**
     * 多条交易明细匹配一张单据：本次金额计入单据，entryId不为0时同时计入该分录
     */
    public static void matchManyToOne(DynamicObject tRecedBill, String recedBillType, BigDecimal amount, long entryId) {
        addMatchAmount(tRecedBill, recedBillType, amount, entryId);
    }

    /**
     * 按表头匹配；收付类型不影响金额所在字段
     */
    public static void matchManyToOne(DynamicObject tRecedBill, String bizType, BigDecimal amount, String recedBillType) {
        addMatchAmount(tRecedBill, recedBillType, amount, 0L);
    }

    /**
     * 取消匹配：从单据（及分录）的已匹配金额中扣回本次金额
     */
    public static void dealCancelMatchInfo(String bizType, BigDecimal amount, long entryId, DynamicObject tRecedBill) {
        // The bill type is taken from the bill's entity name, so agent pay bills still reach their
        // e_-prefixed entry rows; a null amount changes nothing.
        addMatchAmount(tRecedBill, tRecedBill.getDataEntityType().getName(), amount == null ? null : amount.negate(), entryId);
    }

    /**
     * 换汇单的匹配金额就是交易明细的金额：取消匹配时扣回该明细的金额
     */
    public static void matchExchangeBill(DynamicObject tRecedBill, DynamicObject transDetail) {
        // Debit plus credit, e.g. debit 0 and credit 500 give 500, which is taken off the header
        // only since entryId is 0.
        BigDecimal amount = transDetail.getBigDecimal("debitamount").add(transDetail.getBigDecimal("creditamount"));
        addMatchAmount(tRecedBill, tRecedBill.getDataEntityType().getName(), amount.negate(), 0L);
    }

    private static void addMatchAmount(DynamicObject tRecedBill, String recedBillType, BigDecimal amount, long entryId) {
        if (amount == null) {
            return;
        }
        // The header is updated only when its entity declares matchamount; the entry step below
        // runs either way.
        if (tRecedBill.getDataEntityType().getProperties().containsKey("matchamount")) {
            addMatchAmount(tRecedBill, "", "matchflag", amount);
        }
        if (entryId == 0L) {
            return;
        }
        // Agent pay bills keep rows under entry with e_-prefixed fields; other bills use entrys
        // without a prefix. Only the row whose id equals entryId and that has the matchamount
        // field is changed.
        String entryKey = "cas_agentpaybill".equals(recedBillType) ? "entry" : "entrys";
        String prefix = "cas_agentpaybill".equals(recedBillType) ? "e_" : "";
        tRecedBill.getDynamicObjectCollection(entryKey).stream().filter(row -> row.getLong("id") == entryId)
                .filter(row -> row.containsProperty(prefix + "matchamount"))
                .forEach(row -> addMatchAmount(row, prefix, "entrymatchflag", amount));
    }

    private static void addMatchAmount(DynamicObject target, String prefix, String flagKey, BigDecimal amount) {
        BigDecimal matched = target.getBigDecimal(prefix + "matchamount").add(amount);
        target.set(prefix + "matchamount", matched);
        // PART while the matched total is positive, NONE at zero or below; with unmatchamount
        // present the flag turns ALL once the remainder is zero or less. E.g. matched 0 and
        // unmatched 100: adding 60 gives 60/40 PART, adding 40 gives 100/0 ALL, cancelling 40
        // gives 60/40 PART again. Without an unmatchamount field the flag never becomes ALL.
        String flag = matched.signum() > 0 ? AutoMatchFlagEnum.PART.getValue() : AutoMatchFlagEnum.NONE.getValue();
        if (target.containsProperty(prefix + "unmatchamount")) {
            BigDecimal unmatched = target.getBigDecimal(prefix + "unmatchamount").subtract(amount);
            target.set(prefix + "unmatchamount", unmatched);
            if (unmatched.signum() <= 0) {
                flag = AutoMatchFlagEnum.ALL.getValue();
            }
        }
        target.set(flagKey, flag);
    }
}
