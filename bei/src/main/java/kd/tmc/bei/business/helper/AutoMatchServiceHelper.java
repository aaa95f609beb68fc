/*
 * Provides static helpers for the match and cancel flow. They read the match list from a
 * CommonParam, map pay-bill variants to cas_paybill, and pick bills that need automatic receipt or
 * payment. They also edit comma-separated bank check codes, run batch updates on the cas or TMC
 * database route, and find a bill's latest remaining transaction date after a cancellation. The
 * methods share no state.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 自动匹配（分布式事务）服务帮助类
 */
public class AutoMatchServiceHelper {

    /**
     * 资金库中的业务单据类型，其余类型在出纳库
     */
    public static final List<String> mTmcDb = Collections.unmodifiableList(Arrays.asList("ifm_transhandlebill", "fca_transupbill",
            "fca_transdownbill"));

    /** 分布式事务参数中匹配信息的键 */
    public static final String AUTO_MATCH_INFO_LIST = "autoMatchInfoList";

    /**
     * The variants getRecedBillType folds into cas_paybill; any other type passes through
     * unchanged.
     */
    private static final List<String> PAY_BILL_TYPES = Arrays.asList("cas_paybill_synonym", "cas_paybill_cash",
            "cas_paybill_spanmainpart", "cas_paybill_dcep");

    /**
     * Plain cast; an argument of another type throws ClassCastException.
     */
    public static CommonParam getCommonParam(Object paramObj) {
        return (CommonParam) paramObj;
    }

    /**
     * Returns a new list, so changes to it leave the parameter untouched; a missing key gives an
     * empty list. The cast is unchecked, so wrong element types fail only when elements are read.
     */
    @SuppressWarnings("unchecked")
    public static List<AutoMatchInfoParam> getAutoMatchInfoList(CommonParam commonParam) {
        Object list = commonParam.get(AUTO_MATCH_INFO_LIST);
        return list == null ? new ArrayList<>(0) : new ArrayList<>((List<AutoMatchInfoParam>) list);
    }

    /**
     * 付款单的各变体（同名、现金、跨主体、数字人民币）都是付款单实体
     */
    public static String getRecedBillType(String recedBillType) {
        // Example: cas_paybill_cash gives cas_paybill, while cas_recbill stays as it is.
        return PAY_BILL_TYPES.contains(recedBillType) ? "cas_paybill" : recedBillType;
    }

    /**
     * 需自动收付款的单据：匹配时为已审核的，取消匹配时为已收付款的付款单、收款单
     *
     * @return 单据类型（原样） -> 单据ID
     */
    public static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet, Map<String, Map<Long, DynamicObject>> tRecedBillsMap,
                                                           boolean isMatch) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        // A null or empty id set returns an empty map without examining any bill.
        if (autoRecPayBizBillIdSet == null || autoRecPayBizBillIdSet.isEmpty()) {
            return tAutoRecPayMap;
        }
        String billStatus = isMatch ? BillStatusEnum.AUDIT.getValue() : BillStatusEnum.PAY.getValue();
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsEntry : tRecedBillsMap.entrySet()) {
            // Only payment and receipt bills, including pay-bill variants, qualify; other types
            // are skipped.
            if (!Arrays.asList("cas_paybill", "cas_recbill").contains(getRecedBillType(tRecedBillsEntry.getKey()))) {
                continue;
            }
            // Ids are looked up as Long in a Set<Object>, so that set must hold Long values for a
            // bill to be found.
            List<Long> ids = tRecedBillsEntry.getValue().values().stream()
                    .filter(bill -> autoRecPayBizBillIdSet.contains(bill.getLong("id")) && billStatus.equals(bill.getString("billstatus")))
                    .map(bill -> bill.getLong("id")).collect(Collectors.toList());
            // Types with no qualifying bill get no key.
            if (!ids.isEmpty()) {
                tAutoRecPayMap.put(tRecedBillsEntry.getKey(), ids);
            }
        }
        return tAutoRecPayMap;
    }

    /**
     * 在原银行对账码后追加新的对账码（逗号分隔，去重）；maxLen大于0时超长则舍去最早的对账码
     */
    public static String getbankcheckBill(String oldFlag, String addFlag, int maxLen) {
        // LinkedHashSet keeps first-seen order and drops repeats, with old codes first.
        Set<String> flags = new LinkedHashSet<>(splitFlag(oldFlag));
        flags.addAll(splitFlag(addFlag));
        List<String> flagList = new ArrayList<>(flags);
        String result = String.join(",", flagList);
        // Drops the oldest codes one by one while the text is too long, keeping at least one; a
        // single code that is still too long is cut to maxLen characters. Example: old "A1,B2",
        // add "C3", maxLen 5: "A1,B2,C3" (8 characters) becomes "B2,C3" (5).
        while (maxLen > 0 && result.length() > maxLen && flagList.size() > 1) {
            flagList.remove(0);
            result = String.join(",", flagList);
        }
        return maxLen > 0 && result.length() > maxLen ? result.substring(0, maxLen) : result;
    }

    /**
     * 从银行对账码中去掉本次取消匹配的对账码（不区分大小写）
     */
    public static String dealBankcheckflag(String oldFlag, String removeFlag) {
        // Order of the remaining codes is kept. Example: old "a1,B2,c3" minus "A1, C3" gives "B2";
        // an empty old value gives "".
        List<String> remove = splitFlag(removeFlag);
        return splitFlag(oldFlag).stream().filter(flag -> remove.stream().noneMatch(flag::equalsIgnoreCase))
                .collect(Collectors.joining(","));
    }

    /**
     * Empty input gives an empty list. Pieces are trimmed and empty ones dropped, so "A,,B " gives
     * [A, B].
     */
    private static List<String> splitFlag(String flag) {
        if (EmptyUtil.isEmpty(flag)) {
            return new ArrayList<>(0);
        }
        return Arrays.stream(flag.split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * 交易明细来源实体对应的收付类型：付款 pay，收款 rec
     */
    public static String getBunessType(String sourceEntity) {
        // Any other entity, null included, gives an empty string.
        if ("bei_intelpay".equals(sourceEntity)) {
            return "pay";
        } else if ("bei_intelrec".equals(sourceEntity)) {
            return "rec";
        }
        return "";
    }

    /**
     * 取消换汇单的匹配：去掉对账码，对账码为空时匹配标志置为未匹配
     */
    public static void cancelExchangeBill(DynamicObject bill, String traceType, String bankCheckFlag, Date bizDate) {
        // The bill is changed in memory only. matchflag is reset only when no codes remain, but
        // acttradedate is set to bizDate either way.
        String flag = dealBankcheckflag(bill.getString("bankcheckflag"), bankCheckFlag);
        bill.set("bankcheckflag", flag);
        if (flag.isEmpty()) {
            bill.set("matchflag", AutoMatchFlagEnum.NONE.getValue());
        }
        bill.set("acttradedate", bizDate);
    }

    /**
     * 批量执行更新语句
     *
     * @return 每组参数都更新到数据时为true
     */
    public static boolean executeBatchSql(String entityKey, String sql, List<Object[]> paramList) {
        // An empty parameter list counts as success without touching the database.
        if (paramList.isEmpty()) {
            return true;
        }
        // The route is chosen by key prefix: cas_ entities go to the cas route, all others to TMC.
        boolean inCas = entityKey.startsWith("cas_");
        int[] counts = DB.executeBatch(inCas ? DBRouteConst.cas : DBRouteConst.TMC, sql, paramList);
        // Any parameter set that updates zero rows makes the result false; updates already made
        // are not rolled back here.
        return Arrays.stream(counts).allMatch(count -> count > 0);
    }

    /**
     * 取消匹配后业务单据的实际交易日期：仍与单据关联的其他已入账交易明细中最晚的交易日期
     *
     * @return 单据类型 -> 单据ID -> 交易日期（无其他明细时无值）
     */
    public static Map<String, Map<Long, Date>> getBizDate(DynamicObject[] transDetails) {
        Map<String, Map<Long, Date>> bizDateMap = new HashMap<>(2);
        // The details being cancelled are excluded, so only other details set the date.
        Set<Long> detailIds = Arrays.stream(transDetails).map(detail -> detail.getLong("id")).collect(Collectors.toSet());
        // Rows with bill id 0 are ignored; with no bill ids the method returns an empty map
        // without querying.
        Set<Long> billIds = Arrays.stream(transDetails).flatMap(detail -> detail.getDynamicObjectCollection("recedbillentry").stream())
                .map(row -> row.getLong("e_recedbillid")).filter(id -> id != 0L).collect(Collectors.toSet());
        if (billIds.isEmpty()) {
            return bizDateMap;
        }
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "in", billIds).and("id", "not in", detailIds)
                .and("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
        for (DynamicObject row : QueryServiceHelper.query("bei_transdetail_cas",
                "id,bizdate,recedbillentry.e_recedbilltype e_recedbilltype,recedbillentry.e_recedbillid e_recedbillid", filter.toArray())) {
            // Each returned row pairs a detail with one entry row. Rows for bills outside billIds,
            // or with no bizdate, are skipped.
            if (!billIds.contains(row.getLong("e_recedbillid")) || row.getDate("bizdate") == null) {
                continue;
            }
            // Keyed by the entry's bill type as stored, so pay-bill variants are not folded
            // together. merge keeps the later date: for bill 7 seen with D1 and a later D2, D2 is
            // kept.
            bizDateMap.computeIfAbsent(row.getString("e_recedbilltype"), k -> new HashMap<>(4))
                    .merge(row.getLong("e_recedbillid"), row.getDate("bizdate"), (a, b) -> a.after(b) ? a : b);
        }
        return bizDateMap;
    }

    /**
     * 单据是否经银企付款：有以银企付款方式关联该单据的交易明细
     */
    public static Boolean isBeiPayBill(String billType, Long billId) {
        // billType is a prefix match, so "cas_paybill" also finds entries typed as its variants,
        // such as cas_paybill_cash.
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "=", billId)
                .and("recedbillentry.e_recedbilltype", "like", billType + "%")
                .and("receredway", "=", ReceredWayEnum.BEIPAY.getValue());
        return QueryServiceHelper.exists("bei_transdetail_cas", filter.toArray());
    }
}
