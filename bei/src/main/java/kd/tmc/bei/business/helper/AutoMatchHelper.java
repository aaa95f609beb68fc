/*
 * Links pending bank transaction details to business bills and keeps the match records on both
 * sides. autoMatch pairs each selected pending detail with the first open bill of the allowed
 * business types that has the same account, currency, direction and amount, and saves each pair as
 * a cas_autocalresult. setRecedBillEntry and getRecedBillNumber keep a detail's list of matched
 * bills and its summary fields. initMatchAmountInCancelMatch restores a bill's matched amounts
 * once no other accounted detail still points at it.
 */
package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 交易明细与业务单据匹配的帮助类
 */
public class AutoMatchHelper {

    /**
     * 交易明细上记录所匹配业务单据的字段
     */
    private static final List<String> MATCH_FIELD_KEYS = Arrays.asList("recedbillentry", "recedbillentry.e_recedbilltype",
            "recedbillentry.e_recedbillnumber", "recedbillentry.e_recedbillid", "recedbillentry.e_recedbillentryid",
            "recedbillentry.e_amttype", "recedbillentry.e_amount");

    /**
     * 收款方向的业务类型，其余为付款方向
     */
    private static final List<MatchBizTypeEnum> REC_BIZ_TYPES = Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP);

    /**
     * Delegates with a one-element type list.
     */
    public static boolean autoMatch(ListSelectedRowCollection selectedRows, MatchBizTypeEnum bizType, String opNumber) {
        return autoMatch(selectedRows, Collections.singletonList(bizType), opNumber);
    }

    /**
     * 智能匹配：所选待入账交易明细与给定业务类型中同一银行账户、同一币别、同一收付方向、金额相等且未关联交易明细的业务单据匹配（一张单据只匹配一条明细），
     * 每条匹配到的明细生成一张匹配结果（cas_autocalresult，编号为本次操作编号；分录第一行为交易明细，第二行为业务单据）
     *
     * @return 有匹配结果时为true
     */
    public static boolean autoMatch(ListSelectedRowCollection selectedRows, List<MatchBizTypeEnum> bizTypes, String opNumber) {
        if (selectedRows.isEmpty()) {
            return false;
        }
        // Only details still pending are matched; selected rows in any other state are dropped
        // without notice.
        QFilter filter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues()).and("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail_cas", "id,billno,accountbank,currency,debitamount,creditamount",
                filter.toArray());
        // Bills taken earlier in this run. getOpenBill skips them, so one bill is paired with at
        // most one detail in a run.
        Set<Long> matchedBillIds = new HashSet<>(details.size());
        List<DynamicObject> results = new ArrayList<>(details.size());
        for (DynamicObject detail : details) {
            // A non-zero debit marks a payment; otherwise the detail is a receipt and its credit
            // amount is used. Example: debit 0 and credit 500 give isPay false and amount 500.
            boolean isPay = detail.getBigDecimal("debitamount").signum() != 0;
            BigDecimal amount = detail.getBigDecimal(isPay ? "debitamount" : "creditamount");
            for (MatchBizTypeEnum bizType : bizTypes) {
                // Skips types of the wrong direction: a payment only tries types outside
                // REC_BIZ_TYPES, and a receipt only tries REC and TRANSUP.
                if (isPay == REC_BIZ_TYPES.contains(bizType)) {
                    continue;
                }
                // Types are tried in list order, and the first one that yields a bill wins through
                // the break below.
                DynamicObject bill = getOpenBill(bizType.getValue(), detail.getLong("accountbank"), detail.getLong("currency"), amount, matchedBillIds);
                if (bill != null) {
                    matchedBillIds.add(bill.getLong("id"));
                    DynamicObject result = BusinessDataServiceHelper.newDynamicObject("cas_autocalresult");
                    // All results of one call share opNumber; name holds the detail's bill number.
                    result.set("number", opNumber);
                    result.set("name", detail.getString("billno"));
                    DynamicObjectCollection entries = result.getDynamicObjectCollection("entryentity");
                    // The detail row is typed bei_intelpay or bei_intelrec by direction. Both rows
                    // carry the detail's amount, which equals the bill amount through the
                    // getOpenBill filter.
                    addResultEntry(entries, isPay ? "bei_intelpay" : "bei_intelrec", detail.getLong("id"), detail.getString("billno"), amount);
                    addResultEntry(entries, bizType.getValue(), bill.getLong("id"), bill.getString("billno"), amount);
                    results.add(result);
                    break;
                }
            }
        }
        // Saved in one batch after the loop, only when something matched.
        if (!results.isEmpty()) {
            SaveServiceHelper.save(results.toArray(new DynamicObject[0]));
        }
        return !results.isEmpty();
    }

    /**
     * Returns the first bill of billType with the same account, currency and exact amount that is
     * neither taken in this run nor recorded in any detail's recedbillentry, or null. Query row
     * order decides among several candidates.
     */
    private static DynamicObject getOpenBill(String billType, long accountBankId, long currencyId, BigDecimal amount, Set<Long> matchedBillIds) {
        QFilter filter = new QFilter("accountbank", "=", accountBankId).and("currency", "=", currencyId).and("amount", "=", amount);
        for (DynamicObject bill : QueryServiceHelper.query(billType, "id,billno", filter.toArray())) {
            long billId = bill.getLong("id");
            // matchedBillIds is checked first, so the existence query runs only for untaken bills.
            // That query matches on bill id alone, not on bill type.
            if (!matchedBillIds.contains(billId) && !QueryServiceHelper.exists("bei_transdetail_cas",
                    new QFilter("recedbillentry.e_recedbillid", "=", billId).toArray())) {
                return bill;
            }
        }
        return null;
    }

    /**
     * Appends one row to the result's entry collection.
     */
    private static void addResultEntry(DynamicObjectCollection entries, String billType, long billId, String billNo, BigDecimal amount) {
        DynamicObject entry = entries.addNew();
        entry.set("billtype", billType);
        entry.set("billid", billId);
        entry.set("billno", billNo);
        entry.set("amount", amount);
    }

    /**
     * 在交易明细的收付款单分录中记下所匹配的业务单据（同一单据同一分录只记一行），并更新表头的单据类型、单据编号
     */
    public static void setRecedBillEntry(DynamicObject transDetail, String recedBillType, String recedBillNumber, long recedBillId,
                                         long recedBillEntryId, String traceType, BigDecimal amount) {
        DynamicObjectCollection recedBillEntry = transDetail.getDynamicObjectCollection("recedbillentry");
        // A row for the same bill id and bill entry id is updated in place rather than duplicated;
        // otherwise a new row is added.
        DynamicObject row = recedBillEntry.stream().filter(item -> item.getLong("e_recedbillid") == recedBillId
                && item.getLong("e_recedbillentryid") == recedBillEntryId).findFirst().orElse(null);
        if (row == null) {
            row = recedBillEntry.addNew();
        }
        row.set("e_recedbilltype", recedBillType);
        row.set("e_recedbillnumber", recedBillNumber);
        row.set("e_recedbillid", recedBillId);
        row.set("e_recedbillentryid", recedBillEntryId);
        row.set("e_amttype", traceType);
        row.set("e_amount", amount);
        // The header bill type is overwritten by the latest call, while recedbillnumber is rebuilt
        // from all rows. Example: rows numbered P1, P2 and P1 give "P1,P2". Nothing is saved here.
        transDetail.set("recedbilltype", recedBillType);
        transDetail.set("recedbillnumber", String.join(",", getRecedBillNumber(new DynamicObject[]{transDetail})));
        transDetail.set("isreced", true);
    }

    /**
     * 交易明细所匹配业务单据的单据编号（去重）
     */
    public static List<String> getRecedBillNumber(DynamicObject[] transDetails) {
        // Numbers come from all given details in row order. Blank or whitespace-only numbers are
        // dropped, and duplicates are removed keeping the first occurrence.
        return Arrays.stream(transDetails).flatMap(detail -> detail.getDynamicObjectCollection("recedbillentry").stream())
                .map(row -> row.getString("e_recedbillnumber")).filter(number -> !number.trim().isEmpty()).distinct()
                .collect(Collectors.toList());
    }

    /**
     * Returns the shared list itself. It is fixed-size (Arrays.asList), so add or remove calls on
     * it fail.
     */
    public static List<String> getMatchFieldKeys() {
        return MATCH_FIELD_KEYS;
    }

    /**
     * The same keys joined by commas, the select-string format this code passes to
     * QueryServiceHelper.
     */
    public static String getMatchFieldStringKeys() {
        return String.join(",", MATCH_FIELD_KEYS);
    }

    public static void deleteRecedBillEntry(DynamicObject transDetail) {
        // Clears the match rows in memory only; isreced, recedbilltype and recedbillnumber keep
        // their values.
        transDetail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 取消匹配：单据不再与本次之外的已入账交易明细关联时，单据及分录的匹配金额、匹配标志恢复为未匹配
     *
     * @param transDetailIds 本次取消匹配的交易明细ID
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject tRecedBill) {
        // Looks for another accounted detail, outside this cancellation, that still references the
        // bill. Example: bill B is matched by details 1 and 2. Cancelling [1] while 2 is accounted
        // leaves B unchanged; cancelling [1,2] resets it.
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "=", tRecedBill.getLong("id")).and("id", "not in", transDetailIds)
                .and("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
        if (QueryServiceHelper.exists("bei_transdetail_cas", filter.toArray())) {
            return;
        }
        initMatchAmount(tRecedBill, "", "matchflag");
        // Bill entries live under "entry" (fields prefixed e_) or "entrys" (no prefix). Only the
        // collections the bill type defines are reset.
        for (String entryKey : new String[]{"entry", "entrys"}) {
            if (tRecedBill.getDataEntityType().isEntry(entryKey)) {
                String prefix = "entry".equals(entryKey) ? "e_" : "";
                tRecedBill.getDynamicObjectCollection(entryKey).forEach(row -> initMatchAmount(row, prefix, "entrymatchflag"));
            }
        }
    }

    /**
     * Moves the matched amount back into the unmatched amount, zeroes it, and flags the target as
     * unmatched. If the field is absent or already zero, nothing changes, the flag included.
     * Example: matchamount 300 and unmatchamount 200 become 0 and 500.
     */
    private static void initMatchAmount(DynamicObject target, String prefix, String flagKey) {
        if (!target.containsProperty(prefix + "matchamount") || target.getBigDecimal(prefix + "matchamount").signum() == 0) {
            return;
        }
        if (target.containsProperty(prefix + "unmatchamount")) {
            target.set(prefix + "unmatchamount", target.getBigDecimal(prefix + "unmatchamount").add(target.getBigDecimal(prefix + "matchamount")));
        }
        target.set(prefix + "matchamount", BigDecimal.ZERO);
        target.set(flagKey, AutoMatchFlagEnum.NONE.getValue());
    }
}
