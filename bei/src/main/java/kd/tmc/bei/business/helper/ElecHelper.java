/*
 * Provides steps shared by the electronic receipt and statement flows. They read a date parameter
 * with a default, resolve a currency id by its number, and build a statement header.
 * buildStatement looks for an existing statement through getStatementFilter and reuses it if
 * found. A repeated run for the same account, currency, period and source therefore overwrites one
 * header instead of adding another; the caller fills the entries and saves.
 */
package kd.tmc.bei.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电子回单、电子对账单下载与引入共用的方法
 */
public class ElecHelper {

    /**
     * 操作参数中的日期（yyyy-MM-dd），没有时取昨天
     */
    public static Date getDate(Map<String, String> variables, String key) {
        String date = variables.get(key);
        // A missing or empty value falls back to the day before today; a given value must be in
        // yyyy-MM-dd form.
        return EmptyUtil.isNoEmpty(date) ? DateUtils.stringToDate(date, "yyyy-MM-dd") : DateUtils.getLastDay(new Date(), 1);
    }

    /**
     * 按编码取币别id，找不到时为0
     */
    public static long getCurrencyId(String number) {
        DynamicObject currency = QueryServiceHelper.queryOne("bd_currency", "id", new QFilter("number", "=", number).toArray());
        // No currency with that number gives 0, not an exception.
        return currency == null ? 0L : currency.getLong("id");
    }

    /**
     * 账户、币别、期间、来源都相同的电子对账单
     */
    public static QFilter getStatementFilter(Object accountId, long currencyId, Date period, String datasource) {
        // The account is taken as Object, the type getPkValue returns.
        QFilter filter = new QFilter("accountbank", "=", accountId);
        filter.and("currency", "=", currencyId);
        filter.and("period", "=", period);
        filter.and("datasource", "=", datasource);
        return filter;
    }

    /**
     * 电子对账单表头（已有同账户、币别、期间、来源的对账单时覆盖它，明细行清空待填），未保存
     */
    public static DynamicObject buildStatement(DynamicObject account, long currencyId, Date period, String datasource) {
        DynamicObject statement = BusinessDataServiceHelper.loadSingle("bei_elecstatement",
                getStatementFilter(account.getPkValue(), currencyId, period, datasource).toArray());
        // A matching stored statement is reused with its id; otherwise a new one is created.
        if (statement == null) {
            statement = BusinessDataServiceHelper.newDynamicObject("bei_elecstatement");
        }
        statement.set("accountbank", account);
        statement.set("accountcompany", account.getDynamicObject("openorg"));
        statement.set("bank", account.getDynamicObject("bank"));
        statement.set("accountbankname", account.getString("acctname"));
        statement.set("currency", currencyId);
        statement.set("period", period);
        // Join date and time are refreshed on every build, including on a reused statement.
        statement.set("joindate", DateUtils.getCurrentDate());
        statement.set("jointime", new Date());
        statement.set("datasource", datasource);
        // Every built statement gets audited status, new or reused.
        statement.set("billstatus", BillStatusEnum.AUDIT.getValue());
        statement.getDynamicObjectCollection("entryentity").clear();
        return statement;
    }
}
