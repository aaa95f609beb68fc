package kd.tmc.bei.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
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
     * 在交易明细的收付款单分录中记下所匹配的业务单据（同一单据同一分录只记一行），并更新表头的单据类型、单据编号
     */
    public static void setRecedBillEntry(DynamicObject transDetail, String recedBillType, String recedBillNumber, long recedBillId,
                                         long recedBillEntryId, String traceType, BigDecimal amount) {
        DynamicObjectCollection recedBillEntry = transDetail.getDynamicObjectCollection("recedbillentry");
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
        transDetail.set("recedbilltype", recedBillType);
        transDetail.set("recedbillnumber", String.join(",", getRecedBillNumber(new DynamicObject[]{transDetail})));
        transDetail.set("isreced", true);
    }

    /**
     * 交易明细所匹配业务单据的单据编号（去重）
     */
    public static List<String> getRecedBillNumber(DynamicObject[] transDetails) {
        return Arrays.stream(transDetails).flatMap(detail -> detail.getDynamicObjectCollection("recedbillentry").stream())
                .map(row -> row.getString("e_recedbillnumber")).filter(number -> !number.trim().isEmpty()).distinct()
                .collect(Collectors.toList());
    }

    public static List<String> getMatchFieldKeys() {
        return MATCH_FIELD_KEYS;
    }

    public static String getMatchFieldStringKeys() {
        return String.join(",", MATCH_FIELD_KEYS);
    }

    public static void deleteRecedBillEntry(DynamicObject transDetail) {
        transDetail.getDynamicObjectCollection("recedbillentry").clear();
    }

    /**
     * 取消匹配：单据不再与本次之外的已入账交易明细关联时，单据及分录的匹配金额、匹配标志恢复为未匹配
     *
     * @param transDetailIds 本次取消匹配的交易明细ID
     */
    public static void initMatchAmountInCancelMatch(List<Long> transDetailIds, DynamicObject tRecedBill) {
        QFilter filter = new QFilter("recedbillentry.e_recedbillid", "=", tRecedBill.getLong("id")).and("id", "not in", transDetailIds)
                .and("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue());
        if (QueryServiceHelper.exists("bei_transdetail_cas", filter.toArray())) {
            return;
        }
        initMatchAmount(tRecedBill, "", "matchflag");
        for (String entryKey : new String[]{"entry", "entrys"}) {
            if (tRecedBill.getDataEntityType().isEntry(entryKey)) {
                String prefix = "entry".equals(entryKey) ? "e_" : "";
                tRecedBill.getDynamicObjectCollection(entryKey).forEach(row -> initMatchAmount(row, prefix, "entrymatchflag"));
            }
        }
    }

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
