/*
 * Prepares each row of an electronic statement batch import before it is written. It checks that
 * the bank account and currency exist, and rejects a row whose account, currency and period
 * already have an imported statement. It then fills in creation date and time, data source, audit
 * status, account company, bank and account name, and converts each entry's debit-credit text to
 * its stored value. Checks run in that order, and the first failure records a localized message
 * and stops work on the row. The after-import hook does nothing.
 */
package kd.tmc.bei.opplugin.elec;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.common.enums.BalanceDirectionEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

public class ElecStatementImportOp extends AbstractTmcBatchImportPlugin {

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) throws ParseException {
        JSONObject account = (JSONObject) rowdata.get("accountbank");
        if(EmptyUtil.isEmpty(account)){
            addErrMessage(ResManager.loadKDString("银行账户不能为空。","BalanceBatchImportOp_3",
                    "tmc-bei-opplugin"));
            return;
        }
        String accountNum = account.getString("bankaccountnumber");
        // The account is looked up by its number field here. Only its id is read, and only the
        // first result feeds the duplicate check.
        DynamicObjectCollection accountDO = QueryServiceHelper.query("bd_accountbanks", "id", new QFilter[]{
                new QFilter("number","=",accountNum)});
        if (EmptyUtil.isEmpty(accountDO)){
            addErrMessage(ResManager.loadKDString("银行账号：%s不存在。","BalanceBatchImportOp_4",
                    "tmc-bei-opplugin",accountNum));
            return;
        }

        JSONObject currency = (JSONObject) rowdata.get("currency");
        if(EmptyUtil.isEmpty(currency)){
            addErrMessage(ResManager.loadKDString("币别不能为空。", "ElecStatementSaveWebApiPlugin_4",
                    "tmc-bei-webapi"));
            return;
        }
        String currencyNum = currency.getString("number");
        DynamicObjectCollection currencyDO = QueryServiceHelper.query("bd_currency", "id", new QFilter[]{
                new QFilter("number","=",currencyNum)});
        if (EmptyUtil.isEmpty(currencyDO)){
            addErrMessage(ResManager.loadKDString("币别：%s不存在。","ElecStatementImportValidaeOp_0",
                    "tmc-bei-opplugin",currencyNum));
            return;
        }

        // 校验重复
        Date period = DateUtils.stringToDate (rowdata.get ("period").toString(), "yyyy-MM-dd");
        // Requires a period in the row, parsed as yyyy-MM-dd. Only imported statements count as
        // duplicates, so one from another data source for the same account, currency and period
        // does not block the row.
        QFilter qFilter = new QFilter ("accountbank", "=", accountDO.get (0).getLong ("id"));
        qFilter.and ("currency", "=", currencyDO.get (0).getLong ("id"));
        qFilter.and ("period", "=", period);
        qFilter.and ("datasource", "=", DataSourceEnum.IMPORT.getValue());
        boolean exists = QueryServiceHelper.exists ("bei_elecstatement", qFilter.toArray ());
        if (exists) {
            addErrMessage(ResManager.loadKDString("校验不通过，存在重复数据。","ElecStatementImportValidaeOp_1",
                    "tmc-bei-opplugin"));
            return;
        }
        // 补充创建日期和创建时间
        rowdata.put ("joindate", DateUtils.formatString (new Date (), "yyyy-MM-dd"));
        rowdata.put ("jointime", DateUtils.formatString (new Date (), "yyyy-MM-dd HH:mm:ss"));
        // The IMPORT data source stored here matches the source the duplicate check filters on, so
        // importing the same row again is rejected.
        rowdata.put ("datasource", DataSourceEnum.IMPORT.getValue());
        rowdata.put ("billstatus", BillStatusEnum.AUDIT.getValue());


        JSONObject accountBankJsonObject = (JSONObject)rowdata.get("accountbank");
        String accountBank = (String)accountBankJsonObject.get("bankaccountnumber");
        // A second lookup, by the bankaccountnumber field, fetches the opening organisation, bank
        // and account name. A miss reports the same message as the first account check.
        DynamicObjectCollection acctBanks = QueryServiceHelper.query("bd_accountbanks", "id,createorg.id,openorg.number,openorg.name,bank.number,bank.name,acctname", new QFilter("bankaccountnumber", "=", accountBank).toArray());
        if (EmptyUtil.isEmpty(acctBanks)){
            addErrMessage(ResManager.loadKDString("银行账号：%s不存在。","BalanceBatchImportOp_4",
                    "tmc-bei-opplugin",accountBank));
            return;
        }
        // When several accounts share the number, only the first row is used.
        DynamicObject acctBank = acctBanks.get(0);
        // The account company and bank are written as number-keyed references built from that
        // account's opening organisation and bank. They replace any values the row carried.
        JSONObject accountCompanyJsonObject = new JSONObject();
        accountCompanyJsonObject.put("importprop","number");
        accountCompanyJsonObject.put("number",acctBank.getString("openorg.number"));
        accountCompanyJsonObject.put("name",acctBank.getString("openorg.name"));
        rowdata.put("accountcompany",accountCompanyJsonObject);
        JSONObject bankJsonObject = new JSONObject();
        bankJsonObject.put("importprop","number");
        bankJsonObject.put("number",acctBank.getString("bank.number"));
        bankJsonObject.put("name",acctBank.getString("bank.name"));
        rowdata.put("bank",bankJsonObject);
        // A non-empty account name from the file is kept; otherwise the matched account's own name
        // is used.
        rowdata.put("accountbankname", StringUtils.isNotEmpty((String)rowdata.get("accountbankname"))?rowdata.get("accountbankname"):acctBank.get("acctname"));

        // 转换借贷方向的值
        JSONArray jsonArray = (JSONArray)rowdata.get("entryentity");
        for (Object obj: jsonArray) {
            JSONObject rowObj =(JSONObject) obj;
            String name = (String)rowObj.get("e_balancedirection");
            // Text equal to the credit enum's name becomes the credit value. Any other text, null
            // or empty included, becomes the debit value.
            if(Objects.equals(name,BalanceDirectionEnum.CREDIT.getName())){
                rowObj.put("e_balancedirection", BalanceDirectionEnum.CREDIT.getValue());
            }
            else rowObj.put("e_balancedirection", BalanceDirectionEnum.DEBIT.getValue());
        }
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> list) {

    }
}
