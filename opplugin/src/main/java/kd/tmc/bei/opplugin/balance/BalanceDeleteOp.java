/*
 * When balances are deleted, updates the balance-generation logs for each bank account and
 * currency affected. Only balances whose account has no bank interface are handled. For each
 * account and currency pair, the earliest business date being deleted is passed, together with a
 * flag, to DataDeleteClearHelper.updateGenBalanceLog.
 */
package kd.tmc.bei.opplugin.balance;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.bei.common.helper.DataDeleteClearHelper;

public class BalanceDeleteOp extends AbstractOperationServicePlugIn {

    /**
     * The delete operation loads only the listed fields, and dealLogBalanceDeleteTime reads
     * accountbank, currency and bizdate, so all three are added here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("bizdate");

    }
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // Runs before the delete transaction, while the balances being deleted are still fully
        // loaded.
        dealLogBalanceDeleteTime(dynamicObjects);

    }
    /**
     * 删除余额相关处理
     *
     * @param dynamicObjects 待删除的余额
     * 仅处理非银企联账户的余额，
     * 按银行账户+币别取最小的业务日期，更新对应的余额生成日志
     */
    private void dealLogBalanceDeleteTime(DynamicObject[] dynamicObjects) throws KDException{
        List<DynamicObject> notInterfaceBalances = Arrays.stream(dynamicObjects)
                .filter(v -> !v.getDynamicObject("accountbank").getBoolean("issetbankinterface"))
                .collect(Collectors.toList());

        //按银行账号+币别分组，组内按业务日期升序
        LinkedHashMap<String, List<DynamicObject>> balanceSortedGroupByAccCurrency = notInterfaceBalances.stream()
                .sorted(Comparator.comparing(t -> t.getDate("bizdate")))
                .collect(Collectors.groupingBy(e ->
                                e.getDynamicObject("accountbank").getString("bankaccountnumber") +
                                "#" + e.getDynamicObject("currency").getString("number")
                        , LinkedHashMap::new, Collectors.toList()));

        // Loads logs by account id only, so logs for other currencies of the same account are also
        // loaded. They are matched by the account#currency key below.
        List<Long> accountBankIds = notInterfaceBalances.stream()
                .map(t -> t.getDynamicObject("accountbank").getLong("id"))
                .collect(Collectors.toList());
        QFilter logFilter = new QFilter("accountbank", "in", accountBankIds);
        DynamicObject[] genBalanceLogArray = BusinessDataServiceHelper.load("bei_genbalance_log", "id,accountbank,currency,lastupdatetime,balancedeletetime", new QFilter[]{logFilter});
        // Groups the logs with the same key format as the balances, bankaccountnumber#currency
        // number, so each balance group can find its logs.
        Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr = Arrays.stream(genBalanceLogArray)
                .collect(Collectors.groupingBy(e -> e.getDynamicObject("accountbank").getString("bankaccountnumber") +
                                "#" + e.getDynamicObject("currency").getString("number")));
        for (Map.Entry<String, List<DynamicObject>> balanceEntry : balanceSortedGroupByAccCurrency.entrySet()) {
            String filterKey = balanceEntry.getKey();
            // The group was sorted in ascending order before grouping, so element 0 has the
            // earliest date. For example, deletions dated the 3rd and the 5th for the key A#CNY
            // pass the 3rd.
            Date minBalanceBizDate = balanceEntry.getValue().get(0).getDate("bizdate");
            List<DynamicObject> genBalanceLogs = genBalanceLogGroupByAccCurr.get(filterKey);
            // Account and currency pairs with no log are skipped.
            if(genBalanceLogs != null && genBalanceLogs.size() > 0) {
                DataDeleteClearHelper.updateGenBalanceLog(genBalanceLogs, minBalanceBizDate, "BalanceFlag");
            }

        }

    }

}
