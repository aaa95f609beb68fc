/*
 * Imports bank balance rows in batches, with checks made per row before the import and completion
 * done on the saved bills afterwards. beforeImportOp first checks the account through
 * checkAccountBank, then checks the row's date and amounts, and logs problems with addErrMessage.
 * checkAccountBank also writes the account's company back into the row, so the row carries it into
 * the import. afterImportOp then reloads the bills that were imported successfully, fills in the
 * numbering, the source, the missing balances and the audit fields, and saves them all together.
 */
package kd.tmc.bei.opplugin.balance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.FinOrgTypeEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class BalanceBatchImportOp extends AbstractTmcBatchImportPlugin {

    /**
     * Key used for the primary key, both to read each result row and to filter bei_bankbalance
     * when the bills are reloaded.
     */
    private static final String ID = "id";
    /**
     * Resource project name used by every ResManager.loadKDString lookup in this class.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-opplugin";

    /**
     * Fixed import mode string handed to the batch-import framework when no other mode is chosen.
     */
    public String getDefaultImportType() {
        return "overridenew";
    }

    @Override
    protected void beforeImportOp(Map<String, Object> rowData, Map<String, Object> option) {
        // Runs for every row, so account and currency errors are added even when the date checks
        // below also fail.
        checkAccountBank(rowData);

        // The date is read as a string in yyyy-MM-dd form, so a row has no time-of-day part to
        // compare.
        Date bizdate = DateUtils.stringToDate((String)rowData.get("bizdate"), "yyyy-MM-dd");
        // The three checks form an else-if chain, so at most one date or amount message is added
        // per row, and the first failing check wins.
        if (EmptyUtil.isEmpty(bizdate)) {
            // 日期不能为空
            addErrMessage(ResManager.loadKDString("日期不能为空。", "BalanceBatchImportOp_7", SYSTEM_TYPE));

        } else if(EmptyUtil.isEmpty(rowData.get("amount")) && EmptyUtil.isEmpty(rowData.get("valibalance"))) {
            // 当前余额和可用余额必须填写其一
            addErrMessage(ResManager.loadKDString("当前余额和可用余额必须填写其一。", "BalanceBatchImportOp_8", SYSTEM_TYPE));

        } else if (bizdate.after(new Date())) {
            // 结束日期不能大于系统当前日期
            addErrMessage(ResManager.loadKDString("结束日期不能大于系统当前日期。", "BalanceBatchImportOp_2", SYSTEM_TYPE));
        }
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> data) {
        if (EmptyUtil.isEmpty(data)) {
            return;
        }

        // Keeps only the rows the framework marked successful and takes their ids, so failed rows
        // are never reloaded or changed.
        List<Long> pkIds = data.stream().filter(elem -> (Boolean)elem.get("success"))
                .map(elem -> (Long) elem.get(ID)).collect(Collectors.toList());
        // Loads only the fields that the loop below reads or writes, so any new field set here
        // must also be added to this list.
        DynamicObject[] bills = BusinessDataServiceHelper.load("bei_bankbalance",
                "id, billno, creator, accountbank, amount, datasource, valibalance, freezebalance, modifier, createtime, modifytime",
                new QFilter[] {new QFilter(ID, "in", pkIds)});

        for (DynamicObject bill : bills) {
            // The number comes from the coding rule of bei_bankbalance, one per bill.
            bill.set("billno", CodeRuleHelper.generateNumber("bei_bankbalance", bill, null, null));
            // Marks each reloaded bill as imported, whatever source value the row carried.
            bill.set("datasource", DataSourceEnum.IMPORT.getValue());

            // 当前余额与可用余额缺一时，用另一个补齐
            if (EmptyUtil.isEmpty(bill.getBigDecimal("amount"))) {
                // Example: a row with an empty amount and a valibalance of 500 ends up with both
                // fields set to 500. When both are filled, neither one is changed.
                bill.set("amount", bill.getBigDecimal("valibalance"));
            } else if (EmptyUtil.isEmpty(bill.getBigDecimal("valibalance"))) {
                bill.set("valibalance", bill.getBigDecimal("amount"));
            }
            // A missing frozen balance is stored as 0 rather than left null.
            if (bill.getBigDecimal("freezebalance") == null)
                bill.set("freezebalance", 0);

            // Creator, modifier and both timestamps are overwritten with the current user and
            // time, replacing any values that came from the file.
            bill.set("creator", RequestContext.get().getCurrUserId());
            bill.set("modifier", RequestContext.get().getCurrUserId());
            bill.set("createtime", DateUtils.getCurrentTime());
            bill.set("modifytime", DateUtils.getCurrentTime());
        }
        // All changed bills are saved in one call after the loop.
        SaveServiceHelper.save(bills);
    }

    /**
     * 检查导入的银行账户信息时，加入权限过滤
     */
    private void checkAccountBank(Map<String, Object> rowData) {
        // The account cell arrives as a JSON object, and its bankaccountnumber is used to look up
        // the account in bd_accountbanks.
        JSONObject account = (JSONObject)rowData.get("accountbank");
        if (EmptyUtil.isEmpty(account)) {
            // 银行账户不能为空
            addErrMessage(ResManager.loadKDString("银行账户不能为空。", "BalanceBatchImportOp_3", SYSTEM_TYPE));
            return;
        }

        String accountNum = account.getString("bankaccountnumber");
        DynamicObject accountDO = BusinessDataServiceHelper.loadSingle("bd_accountbanks",
                "id, company, currency, issetbankinterface, finorgtype",
                new QFilter[] {new QFilter("number", "=", accountNum)});
        // If the account is not found, the method returns early, so the permission, interface and
        // currency checks are skipped.
        if (EmptyUtil.isEmpty(accountDO)) {
            // 银行账号：%s不存在。
            addErrMessage(ResManager.loadKDString("银行账号：%s不存在。",
                    "BalanceBatchImportOp_4", SYSTEM_TYPE, accountNum));
            return;
        }

        // Gets the org ids where the current user is authorised for bei_bankbalance. The account's
        // company id must be one of them.
        List<Long> permOrgList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
                "bei", "bei_bankbalance", "4730fc9f000003ae");
        DynamicObject company = accountDO.getDynamicObject("company");
        Long orgId = company.getLong("id");
        // Only the first failing check among permission, bank interface and internal
        // clearing-house account is reported. Even then, the currency check below still runs.
        if (!permOrgList.contains(orgId)) {
            // 无银行账户：%s使用权限，不允许手工导入余额。
            addErrMessage(ResManager.loadKDString("无银行账户：%s使用权限，不允许手工导入余额。",
                    "BalanceBatchImportOp_5", SYSTEM_TYPE, accountNum));

        }else if (accountDO.getBoolean("issetbankinterface")) {
                // 银行账号：%s已开启银企接口，不能手工导入余额。
                addErrMessage(ResManager.loadKDString("银行账号：%s已开启银企接口，不能手工导入余额。",
                        "BalanceBatchImportOp_9", SYSTEM_TYPE, accountNum));

        } else if (FinOrgTypeEnum.CLEARINGHOUSE.getValue().equals(accountDO.getString("finorgtype"))) {
            // 银行账户：%s是内部账户，不允许手工导入余额。
            addErrMessage(ResManager.loadKDString("银行账户：%s是内部账户，不允许手工导入余额。",
                    "BalanceBatchImportOp_10", SYSTEM_TYPE, accountNum));
        }

        String currencyNum = "";
        JSONObject currency = (JSONObject)rowData.get("currency");
        if(EmptyUtil.isEmpty(currency)){
            // 币别不能为空
            addErrMessage(ResManager.loadKDString("币别不能为空。",
                    "BalanceBatchImportOp_6", SYSTEM_TYPE));
        } else {
            currencyNum = currency.getString("number");
        }

        // Collects the currency numbers the account allows from its currency collection. The row's
        // currency number must be one of them.
        Set<String> currencyList = accountDO.getDynamicObjectCollection("currency")
                .stream().map(cur -> cur.getDynamicObject("fbasedataid").getString("number"))
                .collect(Collectors.toSet());
        if (!currencyList.contains(currencyNum)) {
            // 当前银行账户【%s】不包含该币别。
            addErrMessage(ResManager.loadKDString("当前银行账户【%s】不包含该币别。",
                    "BalanceBatchImportOp_12", SYSTEM_TYPE, accountNum));
        }
        // Writes the account's company into the row as JSON, so the imported bill gets the company
        // from the account rather than from the file.
        rowData.put("company", JSON.parseObject(SerializationUtils.toJsonString(company)));
    }

}
