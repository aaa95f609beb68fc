/*
 * Recomputes the automatic bank balance of each account, currency and day named by the keys from
 * that day's transaction details. Each distinct key is handled on its own. If the day already has
 * a balance from another source, the key is skipped. If no detail is left, the automatic balance
 * is deleted. Otherwise it is created or updated and saved. When details are being deleted, their
 * ids are left out of the day's details.
 */
package kd.tmc.bei.common.helper;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * <p>@description:根据交易明细自动生成银行存款余额</p>
 * The automatic balance of an account and currency on a day is the transaction balance of that
 * day's last detail (latest biztime, then highest sortno). Balances from other sources (bank,
 * import, hand entry) are never changed.
 */
public class SyncAutoBalanceHelper {

    private static final Log logger = LogFactory.getLog(SyncAutoBalanceHelper.class);

    /**
     * @param details   触发的交易明细
     * @param isDelete  true when the details are being deleted: they are left out of the day's
     *                  remaining details
     * @param keys      orgId_accountBankId_currencyId_yyyy-MM-dd, duplicates allowed
     */
    public static void checkAndAutoBalance(DynamicObject[] details, boolean isDelete, List<String> keys) {
        // Built once before the loop, and null when not deleting, so the exclusion filter is added
        // only in that case.
        List<Object> excludeIds = isDelete ? Arrays.stream(details).map(DynamicObject::getPkValue).collect(Collectors.toList()) : null;
        // The LinkedHashSet keeps one copy of each key in first-seen order, so a day named by many
        // details is recomputed and saved once.
        for (String key : new LinkedHashSet<>(keys)) {
            // Example: "100_200_300_2026-12-10" gives org 100, account 200, currency 300 and that
            // day. The date part uses '-', not '_', so the key splits into four parts.
            String[] parts = key.split("_");
            Long orgId = Long.valueOf(parts[0]);
            Long accountBankId = Long.valueOf(parts[1]);
            Long currencyId = Long.valueOf(parts[2]);
            Date bizDate = DateUtils.stringToDate(parts[3], "yyyy-MM-dd");
            // dayFilter has no company condition. The balance lookup matches on account, currency
            // and day alone, while the detail search below also requires the company.
            QFilter dayFilter = new QFilter("accountbank", "=", accountBankId).and("currency", "=", currencyId)
                    .and("bizdate", ">=", bizDate).and("bizdate", "<=", DateUtils.getDataFormat(bizDate, false));
            QFilter detailFilter = new QFilter("company", "=", orgId).and(dayFilter);
            if (excludeIds != null) {
                detailFilter.and("id", "not in", excludeIds);
            }
            // With the newest biztime first and sortno breaking ties, dayDetails[0] is the day's
            // last detail. For example, 15:00 with sortno 3 (450) beats 15:00 with sortno 2 (500)
            // and 09:00 (800), so the balance becomes 450.
            DynamicObject[] dayDetails = BusinessDataServiceHelper.load("bei_transdetail", "id,biztime,sortno,transbalance",
                    new QFilter[]{detailFilter}, "biztime desc,sortno desc");
            DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance", "id,datasource,amount,valibalance",
                    new QFilter[]{dayFilter});
            // A balance from another source blocks the key completely, even when no detail is left
            // for the day.
            if (balance != null && !DataSourceEnum.FROMAUTO.getValue().equals(balance.getString("datasource"))) {
                logger.info("自动生成余额：{}已有非自动生成的余额，不处理", key);
                continue;
            }
            if (dayDetails.length == 0) {
                // 当天已无交易明细，删除自动生成的余额
                if (balance != null) {
                    DeleteServiceHelper.delete("bei_bankbalance", new QFilter("id", "=", balance.getPkValue()).toArray());
                }
                continue;
            }
            // Only a new balance gets the key fields, the FROMAUTO source and createtime. An
            // existing automatic balance keeps them, and only its amounts and modifytime change.
            if (balance == null) {
                balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                balance.set("company", orgId);
                balance.set("accountbank", accountBankId);
                balance.set("currency", currencyId);
                balance.set("bizdate", bizDate);
                balance.set("datasource", DataSourceEnum.FROMAUTO.getValue());
                balance.set("createtime", DateUtils.getCurrentTime());
            }
            // The book amount and the available balance both take the last detail's transaction
            // balance.
            balance.set("amount", dayDetails[0].getBigDecimal("transbalance"));
            balance.set("valibalance", dayDetails[0].getBigDecimal("transbalance"));
            balance.set("modifytime", DateUtils.getCurrentTime());
            // One save per distinct key, so one failing save stops the keys that come after it.
            SaveServiceHelper.save(new DynamicObject[]{balance});
            logger.info("自动生成余额：{}，余额：{}", key, balance.getBigDecimal("amount"));
        }
    }
}
