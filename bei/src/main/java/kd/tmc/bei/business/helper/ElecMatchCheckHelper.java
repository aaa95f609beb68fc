/*
 * Rebuilds, for a set of accounts and one day, the records of transaction details that need an
 * e-receipt but have none matched. processBankCheck queries those details and groups them by an
 * account_currency key. It loads that day's check records under the same key. Each group then
 * creates or refreshes its record, records whose key has no group are reset to zero, and all
 * changes go out in one save.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>@description:补录电子回单匹配记录</p>
 * For each account and the day: the details that need an e-receipt (isnoreceipt off) but have no
 * matched one are written to one bei_elecmatchcheck record per account and currency (their count
 * and numbers); the record of the same account, currency and day is updated, to none when it has
 * no such detail any more.
 */
public class ElecMatchCheckHelper {

    private static final Log logger = LogFactory.getLog(ElecMatchCheckHelper.class);

    public static void processBankCheck(List<Long> acctIds, Date bizDate, String bankNumber) {
        Date startDate = DateUtils.getDataFormat(bizDate, true);
        // One filter holds the account list and the day, from the lower to the upper bound
        // DateUtils gives for bizDate; it is reused for the check records, so details and records
        // cover the same accounts and day.
        QFilter dayFilter = new QFilter("accountbank", "in", acctIds).and("bizdate", ">=", startDate)
                .and("bizdate", "<=", DateUtils.getDataFormat(bizDate, false));
        QFilter detailFilter = new QFilter("ismatchereceipt", "!=", true).and("isnoreceipt", "!=", true).and(dayFilter);
        // Groups by account id and currency id joined by an underscore, e.g. account 101 and
        // currency 1 give key 101_1; the LinkedHashMap keeps query order, which becomes the order
        // of saveRecords.
        Map<String, List<DynamicObject>> unmatched = QueryServiceHelper.query("bei_transdetail",
                "billno,company,accountbank,currency", detailFilter.toArray()).stream()
                .collect(Collectors.groupingBy(d -> d.getLong("accountbank") + "_" + d.getLong("currency"), LinkedHashMap::new, Collectors.toList()));
        Map<String, DynamicObject> records = new LinkedHashMap<>();
        // Existing records are keyed the same way from their referenced account and currency ids,
        // so a record and a group for the same pair meet under one key; if two records share a
        // pair, the one loaded later replaces the earlier in the map.
        for (DynamicObject record : BusinessDataServiceHelper.load("bei_elecmatchcheck", "id,accountbank,currency", dayFilter.toArray())) {
            records.put(record.getDynamicObject("accountbank").getLong("id") + "_" + record.getDynamicObject("currency").getLong("id"), record);
        }
        List<DynamicObject> saveRecords = new ArrayList<>(unmatched.size());
        for (Map.Entry<String, List<DynamicObject>> entry : unmatched.entrySet()) {
            DynamicObject first = entry.getValue().get(0);
            // computeIfAbsent also puts a new record into records; its key is in unmatched, so the
            // reset loop below leaves it alone. Company, account and currency come from the
            // group's first detail, and count and bill numbers from the whole group.
            DynamicObject record = records.computeIfAbsent(entry.getKey(), k -> BusinessDataServiceHelper.newDynamicObject("bei_elecmatchcheck"));
            record.set("company", first.getLong("company"));
            record.set("accountbank", first.getLong("accountbank"));
            record.set("currency", first.getLong("currency"));
            // The record is dated at the day's lower bound, so it falls inside dayFilter on the
            // next run for that day and is updated rather than duplicated.
            record.set("bizdate", startDate);
            record.set("unmatchcount", entry.getValue().size());
            record.set("detailbillnos", entry.getValue().stream().map(d -> d.getString("billno")).collect(Collectors.joining(",")));
            record.set("modifytime", DateUtils.getCurrentTime());
            saveRecords.add(record);
        }
        // A record with no group left has no unmatched detail any more: its count goes to 0 and
        // its bill number list is cleared, but the record itself is kept and saved.
        for (Map.Entry<String, DynamicObject> stale : records.entrySet()) {
            if (!unmatched.containsKey(stale.getKey())) {
                stale.getValue().set("unmatchcount", 0);
                stale.getValue().set("detailbillnos", null);
                stale.getValue().set("modifytime", DateUtils.getCurrentTime());
                saveRecords.add(stale.getValue());
            }
        }
        // One save for created, refreshed and reset records; with no groups and no records the
        // array is empty.
        SaveServiceHelper.save(saveRecords.toArray(new DynamicObject[0]));
        logger.info("补录电子回单匹配记录：账号{}，日期{}，未匹配{}组", bankNumber, DateUtils.formatString(startDate, "yyyy-MM-dd"), unmatched.size());
    }
}
