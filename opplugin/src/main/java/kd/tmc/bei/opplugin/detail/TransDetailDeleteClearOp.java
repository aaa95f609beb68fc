/*
 * Runs around the deletion of transaction details in four stages tied to the platform's operation
 * events. The property hook loads the fields the later steps read, and the validator hook adds
 * TransDetailDeleteValidator. Before the transaction, dealBalanceLog marks the balance-log rows of
 * each account and currency from the earliest deleted business time. Inside the transaction, the
 * details are sent to two tda microservices, auto balances are rebuilt for the affected org,
 * account, currency and day keys, and dealElecReceipt removes matching entries that smart receipts
 * hold for the deleted details.
 */
package kd.tmc.bei.opplugin.detail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.tmc.bei.business.validate.detail.TransDetailDeleteValidator;
import kd.tmc.bei.common.helper.DataDeleteClearHelper;
import kd.tmc.bei.common.helper.SyncAutoBalanceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>@description:交易明细删除操作插件</p>
 */
public class TransDetailDeleteClearOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TransDetailDeleteClearOp.class);

    /**
     * Each key added here is read later from the loaded entities: company, accountbank, currency
     * and bizdate build the tda parameters and balance keys, biztime orders dealBalanceLog's
     * groups, and ismatchereceipt with bankcheckflag picks the details for dealElecReceipt.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("ismatchereceipt");
        fieldKeys.add("bankcheckflag");
        fieldKeys.add("bizdate");
        fieldKeys.add("company");
        fieldKeys.add("id");
        fieldKeys.add("accountbank");
        fieldKeys.add("currency");
        fieldKeys.add("biztime");
        fieldKeys.add("accountbank.company");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        TransDetailDeleteValidator transDetailDeleteValidator = new TransDetailDeleteValidator();
        e.getValidators().add(transDetailDeleteValidator);
    }

    /**
     * dealBalanceLog runs in this hook, before the operation transaction begins, so balance logs
     * are flagged while the details are still being deleted.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        // 处理生成的银行存款余额和组织本币余额的记录
        dealBalanceLog(dynamicObjects);
    }

    /**
     * Builds one tda parameter map and one balance key per detail, then runs the remote calls, the
     * auto-balance step and the receipt cleanup in that order.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dynamicObjects = e.getDataEntities();
        List<String> autoBalanceList = new ArrayList<>(16);
        // Any exception from the loop or either remote call is only logged, so auto balance and
        // receipt cleanup still run; if the loop fails midway, autoBalanceList holds only the keys
        // built before the failure.
        try {
            List<Map<String, Object>> tdaParams = new ArrayList<>(dynamicObjects.length);
            for (DynamicObject detail : dynamicObjects) {
                Map<String, Object> tdaParam = new HashMap<>(4);
                // A detail without company, accountbank or currency throws here, and the catch
                // below absorbs it.
                Long orgId = detail.getDynamicObject("company").getLong("id");
                long accountBankId = detail.getDynamicObject("accountbank").getLong("id");
                long currencyId = detail.getDynamicObject("currency").getLong("id");
                String bizDateStr = DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd");
                tdaParam.put("orgId", orgId);
                tdaParam.put("bizdate", bizDateStr);
                tdaParams.add(tdaParam);
                // Key format is orgId_accountBankId_currencyId_yyyy-MM-dd; for org 100, account
                // 200 and currency 1 it starts 100_200_1_ followed by the formatted bizdate.
                // Details sharing those values add the same key more than once.
                autoBalanceList.add(orgId + "_" + accountBankId + "_" + currencyId + "_" + bizDateStr);
            }
            // 调用微服务重算交易明细汇总数据
            DispatchServiceHelper.invokeBizService("tmc", "tda", "transDetailSummaryService", "batchSummary", new Object[]{tdaParams});
            // 根据单据编号删除大额汇总数据
            List<String> billNoList = Arrays.stream(dynamicObjects).map(t -> t.getString("billno")).collect(Collectors.toList());
            // The bill numbers are read from the details being deleted and passed as a single list
            // argument.
            DispatchServiceHelper.invokeBizService("tmc", "tda", "bigAmountSummaryService", "delTransDetailData", new Object[]{billNoList});
        } catch (Exception ex) {
            logger.error("交易明细删除调用tda微服务报错：" + ex);
        }
        logger.info("删除触发：自动生成余额开始");
        // Receives every deleted detail together with the keys gathered above, which may be empty
        // or partial if the try block failed.
        SyncAutoBalanceHelper.checkAndAutoBalance(dynamicObjects, true, autoBalanceList);
        logger.info("删除触发：自动生成余额结束");
        // Runs after auto balance and is not guarded by the try block, so a failure here
        // propagates.
        dealElecReceipt(dynamicObjects);
    }

    /**
     * <p>@description:处理生成的银行存款余额和组织本币余额表</p>
     * @param dynamicObjects 交易明细对象
     */
    private void dealBalanceLog(DynamicObject[] dynamicObjects) throws KDException {
        // 根据银行账户和币种分组，按记账时间排序
        LinkedHashMap<String, List<DynamicObject>> transDetilsSortedGroupByAccCurrency = Arrays.stream(dynamicObjects).
                sorted(Comparator.comparing(t -> t.getDate("biztime"))).collect(Collectors.groupingBy(e -> e.getString("accountbank.bankaccountnumber") + "#" + e.getDynamicObject("currency").getString("number"), LinkedHashMap::new, Collectors.toList()));
        // 查询余额表数据
        List<Long> accountBankIds = Arrays.stream(dynamicObjects).map(t -> t.getDynamicObject("accountbank").getLong("id")).collect(Collectors.toList());
        // The ids may repeat; the filter loads every log row for these accounts in any currency,
        // and grouping by the same accountnumber#currencynumber key then pairs them with the
        // detail groups.
        QFilter logQfilter = new QFilter("accountbank", "in", accountBankIds);
        DynamicObject[] genBalanceLogArray = BusinessDataServiceHelper.load("bei_genbalance_log", "id,accountbank,currency,lastupdatetime,deletetime", new QFilter[]{logQfilter});
        Map<String, List<DynamicObject>> genBalanceLogGroupByAccCurr = Arrays.stream(genBalanceLogArray).collect(Collectors.groupingBy(e -> e.getDynamicObject("accountbank").getString("bankaccountnumber") + "#" +
                e.getDynamicObject("currency").getString("number")));
        for (Map.Entry<String, List<DynamicObject>> detailEntry : transDetilsSortedGroupByAccCurrency.entrySet()) {
            String filterKey = detailEntry.getKey();
            // Groups keep the biztime sort, so element 0 is the earliest; deleting details timed
            // 09:00 and 15:00 for one account and currency passes 09:00.
            Date minDetailBizTime = detailEntry.getValue().get(0).getDate("biztime");
            List<DynamicObject> genBalanceLogs = genBalanceLogGroupByAccCurr.get(filterKey);
            // Account and currency groups with no log row are skipped.
            if(genBalanceLogs != null && genBalanceLogs.size()>0) {
                // 更新组织本币余额和银行存款余额记录表中对应账户币种删除标志
                DataDeleteClearHelper.updateGenBalanceLog(genBalanceLogs, minDetailBizTime, "TransDetailFlag");
            }
        }
    }

    /**
     * <p>@description:如果关联的智能回单已经匹配的交易明细，清除其勾兑信息和智能回单中已匹配的交易明细</p>
     * @param dynamicObjects 交易明细对象
     */
    private void dealElecReceipt(DynamicObject[] dynamicObjects) {
        // Only details flagged as receipt-matched and carrying a non-empty bankcheckflag qualify;
        // the primary key is cast to Long, which the contains check below relies on.
        List<Long> pkIds = Arrays.stream(dynamicObjects).filter(o -> o.getBoolean("ismatchereceipt") && StringUtils.isNotEmpty(o.getString("bankcheckflag")))
                .map(r -> (Long) r.getPkValue()).collect(Collectors.toList());
        if (EmptyUtil.isNoEmpty(pkIds)) {
            // Loads every receipt whose match entries reference at least one qualifying detail id.
            QFilter tQfilter = new QFilter("matchdetailentry.e_transdetailid", "in", pkIds);
            // 获取关联的智能回单中已经匹配的交易明细
            DynamicObject[] electReceiptDOs = BusinessDataServiceHelper.load("bei_elecreceipt", "id,ismatch,matchdetailentry,matchdetailentry.id,matchdetailentry.e_transdetailid", new QFilter[]{tQfilter});
            List<DynamicObject> updateElecs = new ArrayList<>(pkIds.size());
            for (DynamicObject t : electReceiptDOs) {
                DynamicObjectCollection matchdetailentry = t.getDynamicObjectCollection("matchdetailentry");
                // Removes only the entries pointing at deleted details; entries for other details
                // stay on the receipt.
                matchdetailentry.removeIf(o -> pkIds.contains((Long) o.get("e_transdetailid")));
                // A receipt counts as unmatched only once all its entries are gone.
                if (matchdetailentry.size() == 0) {
                    updateElecs.add(t);
                }
            }
            // updateElecs holds the same objects as electReceiptDOs, so ismatch is already 0 on
            // emptied receipts when the first save below writes the entry removals for all loaded
            // receipts.
            updateElecs.forEach(p -> p.set("ismatch", 0));
            SaveServiceHelper.save(electReceiptDOs);
            SaveServiceHelper.save((updateElecs.toArray(new DynamicObject[0])));
            logger.info("updateElecs的大小是：{}，updateElecs为：{}，electReceiptDOs的大小是：{}，electReceiptDOs为：{}", updateElecs.size(), updateElecs.toString(), electReceiptDOs.length, electReceiptDOs.toString());
        }
    }
}
