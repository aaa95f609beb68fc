/*
 * Downloads today's bank balances for each selected account and each of its currencies into
 * bei_bankbalance. For each pair it asks BankDetailBalanceLink for the balance, then loads the
 * record for that account, currency and date or creates one. It copies the amounts in and collects
 * the record. One save at the end writes them all.
 */
package kd.tmc.bei.business.opservice.balance;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.service.ebservice.BankDetailBalanceLink;

/**
 * 银行余额下载：从银企接口取所选账户各币别当天的余额，新增或更新银行存款余额
 */
public class BalanceDownScheduleService implements ITmcBizOppService {

    private static final Log logger = LogFactory.getLog(BalanceDownScheduleService.class);

    @Override
    public void process(DynamicObject[] accountBanks) throws KDException {
        // One date for the whole run, so every pair lands on the same day even if the run crosses
        // midnight.
        Date bizDate = DateUtils.getCurrentDate();
        List<DynamicObject> balances = new ArrayList<>(accountBanks.length);
        for (DynamicObject accountBank : accountBanks) {
            for (DynamicObject currencyRow : accountBank.getDynamicObjectCollection("currency")) {
                // Currency rows hold the currency itself in fbasedataid.
                DynamicObject currency = currencyRow.getDynamicObject("fbasedataid");
                DynamicObject bankBalance = BankDetailBalanceLink.queryBalance(accountBank.getString("bankaccountnumber"),
                        currency.getString("number"), bizDate);
                // No balance from the bank skips only this pair; the remaining pairs still run.
                if (bankBalance == null) {
                    logger.info("银行未返回余额：" + accountBank.getString("bankaccountnumber") + "," + currency.getString("number"));
                    continue;
                }
                QFilter filter = new QFilter("accountbank", "=", accountBank.getPkValue());
                filter.and("currency", "=", currency.getPkValue());
                filter.and("bizdate", "=", bizDate);
                // At most one record per account, currency and day is looked up, so a rerun on the
                // same day updates it instead of adding another.
                DynamicObject balance = BusinessDataServiceHelper.loadSingle("bei_bankbalance", "id", filter.toArray());
                if (balance == null) {
                    // Identity fields and createtime are set only on a new record.
                    balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
                    balance.set("accountbank", accountBank);
                    balance.set("company", accountBank.getDynamicObject("company"));
                    balance.set("currency", currency);
                    balance.set("bizdate", bizDate);
                    balance.set("bank", accountBank.getDynamicObject("bank"));
                    balance.set("createtime", DateUtils.getCurrentTime());
                }
                // Amounts, data source and modify time are overwritten on every run, so the latest
                // bank answer wins.
                balance.set("amount", bankBalance.getBigDecimal("amount"));
                balance.set("valibalance", bankBalance.getBigDecimal("valibalance"));
                balance.set("datasource", DataSourceEnum.FROMBANK.getValue());
                balance.set("modifytime", DateUtils.getCurrentTime());
                balances.add(balance);
            }
        }
        SaveServiceHelper.save(balances.toArray(new DynamicObject[0]));
    }
}
