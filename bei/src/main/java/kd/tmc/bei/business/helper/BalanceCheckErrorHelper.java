/*
 * All three reads share one filter, accounts in acctIds with bizdate inside the day. A string key
 * of account id and currency id joins them. The key set is first filled from balances and existing
 * exception records, then grows with each new record. A record is therefore built only for the
 * first detail of each uncovered account and currency.
 */
package kd.tmc.bei.business.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>@description:补录对账异常单</p>
 * For each account and the day: every currency that has details but no balance gets one
 * bei_balancecheckerror record (account, currency, day); a record already there is kept.
 */
public class BalanceCheckErrorHelper {

    private static final Log logger = LogFactory.getLog(BalanceCheckErrorHelper.class);

    public static void processBankCheck(List<Long> acctIds, Date bizDate, String bankNumber) {
        // The start of the day; it is also stored as bizdate on each new record.
        Date startDate = DateUtils.getDataFormat(bizDate, true);
        QFilter dayFilter = new QFilter("accountbank", "in", acctIds).and("bizdate", ">=", startDate)
                .and("bizdate", "<=", DateUtils.getDataFormat(bizDate, false));
        DynamicObjectCollection details = QueryServiceHelper.query("bei_transdetail", "company,accountbank,currency", dayFilter.toArray());
        // 已有余额和已有异常记录的账户币别不再补录
        Set<String> doneKeys = new HashSet<>();
        for (String entity : new String[]{"bei_bankbalance", "bei_balancecheckerror"}) {
            QueryServiceHelper.query(entity, "accountbank,currency", dayFilter.toArray())
                    .forEach(row -> doneKeys.add(row.getLong("accountbank") + "_" + row.getLong("currency")));
        }
        List<DynamicObject> records = new ArrayList<>();
        for (DynamicObject detail : details) {
            // Set.add returns false for a covered or already-created key. Example: three details
            // for account 5 and currency 1 produce key "5_1" and a single record.
            if (!doneKeys.add(detail.getLong("accountbank") + "_" + detail.getLong("currency"))) {
                continue;
            }
            DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bei_balancecheckerror");
            // Company comes from the first detail seen for the key, and ids are set as plain longs
            // from the query rows.
            record.set("company", detail.getLong("company"));
            record.set("accountbank", detail.getLong("accountbank"));
            record.set("currency", detail.getLong("currency"));
            record.set("bizdate", startDate);
            record.set("description", ResManager.loadKDString("当日有交易明细，但没有余额。", "BalanceCheckErrorHelper_0", "tmc-bei-business"));
            record.set("createtime", DateUtils.getCurrentTime());
            records.add(record);
        }
        // All new records are saved in one batch; bankNumber appears only in the log line.
        SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
        logger.info("补录对账异常单：账号{}，日期{}，新增{}条", bankNumber, DateUtils.formatString(startDate, "yyyy-MM-dd"), records.size());
    }
}
