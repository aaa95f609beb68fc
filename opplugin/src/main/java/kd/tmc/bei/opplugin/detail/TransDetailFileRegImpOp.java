/*
 * Turns staging rows registered under one request id into saved transaction-detail import records
 * inside the operation transaction. It creates a numbered file log, reads staging rows into JSON
 * maps stamped with that number, lets a shared TransDetailImportNewOp adjust the list, builds
 * import objects with their bank accounts, and runs the save operation with the current variables.
 * It then deletes the staging rows and saves the log. If the app cache flags the page as
 * cancelled, it throws; otherwise it hands the new ids to the helper's post-save step.
 */
package kd.tmc.bei.opplugin.detail;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.bei.common.enums.ReceredTypeEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CodeRuleHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

public class TransDetailFileRegImpOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(TransDetailFileRegImpOp.class);

    /**
     * One helper instance per plug-in; its customBeforeSave and doAfterSaveImport run before and
     * after the save in beginOperationTransaction.
     */
    private TransDetailImportNewOp importNewOp = new TransDetailImportNewOp();

    /**
     * Fields copied by name from each data map in newImportObject; a key missing from the map is
     * set to null on the new object.
     */
    private static final String[] IMPORT_KEYS = {
        "id", "uniqueseq", "detailid", "billstatus", "ismatchereceipt",
            "isdataimport", "isdowntobankstate", "isnoreceipt",
            "iskdretflag", "isrefund", "isreced",
            "istransup", "istransdown", "isbankwithholding", "description",
            "sortno", "creator", "creditamount", "debitamount", "transbalance", "recfile"};


    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs operationTransactionArgs) {
        super.beginOperationTransaction(operationTransactionArgs);

        // The option variables carry requestid, filename, fileurl, appId and pageId, all read
        // below.
        Map<String, String> variables = getOption().getVariables();
        DynamicObject log = TmcDataServiceHelper.newDynamicObject("bei_transdetail_file_log");
        String requestId = variables.get("requestid");
        log.set("billstatus", BillStatusEnum.AUDIT.getValue());
        log.set("requestid", requestId);
        log.set("filename", variables.get("filename"));
        log.set("fileurl", variables.get("fileurl"));
        log.set("importtime", new Date());
        log.set("creator", RequestContext.get().getCurrUserId());
        // The log is numbered before any rows are read because getDataList stamps this number into
        // every row's recfile; the log itself is saved only after the import save and the staging
        // delete.
        String fileLogNo = CodeRuleHelper.generateNumber("bei_transdetail_file_log", log, null, null);
        log.set("billno", fileLogNo);

        List<JSONObject> dataList = getDataList(requestId, fileLogNo);
        dataList = importNewOp.customBeforeSave(dataList, variables.get("appId"));
        // 检查数据
        if (EmptyUtil.isEmpty(dataList)) {
            logger.info("operate is empty");
            return;
        }
        // f_account_id comes from each staging record's account primary key; collecting into a set
        // lets all accounts load in one query.
        Set<Long> accountSet = dataList.stream().map(t -> (Long) t.get("f_account_id")).collect(Collectors.toSet());
        Map<Long, DynamicObject> accountMap = this.getAccountMap(accountSet);
        DynamicObject[] importDetails = dataList.stream().map(t -> newImportObject(t, accountMap)).toArray(DynamicObject[]::new);
        // 将当前操作参数传给保存操作
        OperateOption saveOption = OperateOption.create();
        for (Map.Entry<String, String> entry : variables.entrySet()) {
            saveOption.setVariableValue(entry.getKey(), entry.getValue());
        }
        TmcOperateServiceHelper.execOperate("save", "bei_betransdetail_imp", importDetails, saveOption);
        logger.info("save size {}", importDetails.length);
        // 删除导入的
        DeleteServiceHelper.delete("bei_transdetail_file_rec", new QFilter("requestid", "=", requestId).toArray());
        TmcDataServiceHelper.save(new DynamicObject[]{log});

        // The cancel flag is kept per page under the appId cache; when it reads "true" the key is
        // removed, so a later import on that page is not cancelled, and a KDException ends the
        // operation.
        String cacheKey = "importCancel" + variables.get("pageId");
        String importCancel = AppCache.get(variables.get("appId")).get(cacheKey, String.class);
        if (Boolean.TRUE.toString().equals(importCancel)) {
            AppCache.get(variables.get("appId")).remove(cacheKey);
            // 操作取消了,抛异常处理
            logger.info("data transaction canel");
            throw new KDException(new ErrorCode("", "operation cancel"));
        }
        logger.info("import cancel value {}", importCancel);
        // Ids are read back from the import objects after the save and passed to the helper's
        // post-save step.
        List<Long> pkIds = Arrays.stream(importDetails).map(t -> t.getLong("id")).collect(Collectors.toList());
        importNewOp.doAfterSaveImport(pkIds);
    }

    private List<JSONObject> getDataList(String requestId, String fileLogNo) {
        logger.info("import file {}", requestId);
        String props = "accountbank,currency,bizdate,description,creditamount,debitamount,transbalance";

        // Loads the staging records of this request; each holds one account and an entry list of
        // detail lines.
        DynamicObject[] objects = TmcDataServiceHelper.load("bei_transdetail_file_rec", props, new QFilter("requestid", "=", requestId).toArray());
        List<JSONObject> dataList = new ArrayList<>(objects.length);
        for (DynamicObject obj : objects) {
            DynamicObject account = obj.getDynamicObject("accountbank");
            // Records without an account are skipped, so they yield no rows.
            if(EmptyUtil.isEmpty(account)){
                logger.info("no fund accountBank");
                continue;
            }
            // One account map is shared by all entry rows of a record and identifies the account
            // by its bank account number.
            Map<String, Object> accountMap = new HashMap<>(4);
            accountMap.put("importprop", "bankaccountnumber");
            accountMap.put("bankaccountnumber", account.getString("bankaccountnumber"));
            // Each entry becomes one row, so a record with three entries yields three JSON rows.
            DynamicObjectCollection entityList = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject detail : entityList) {
				DynamicObject currency = detail.getDynamicObject("currency");
				Map<String, Object> currencyMap = new HashMap<>(4);
				currencyMap.put("number", currency.getString("number"));
				currencyMap.put("name", currency.getString("name"));
				Map<String, Object> map = new HashMap<>(16);
				map.put("bizdate", detail.getDate("bizdate"));
				map.put("accountbank", accountMap);
				map.put("currency", currencyMap);
				map.put("description", detail.getString("description"));
				map.put("creditamount", detail.getBigDecimal("creditamount"));
				map.put("debitamount", detail.getBigDecimal("debitamount"));
				map.put("transbalance", detail.getBigDecimal("transbalance"));
				map.put("recfile", fileLogNo);
				map.put("f_account_id", account.getPkValue());
				// The currency object itself is kept under f_currency and assigned directly in
				// newImportObject.
				map.put("f_currency", currency);
				map.put("_Type_", "bei_betransdetail_imp");
				dataList.add(new JSONObject(map));
			}
        }
        return dataList;
    }



    /**
     * Keys the loaded bank accounts by id; the id filter returns each account at most once, which
     * toMap requires.
     */
    private Map<Long, DynamicObject> getAccountMap(Set<Long> accountIds) {
        QFilter acctBankFilter = new QFilter("id", "in", accountIds);
        // 查询符合条件的银行账号
        DynamicObject[] bankAcctArr = TmcDataServiceHelper.load("bd_accountbanks",
                "id,createorg,company,bank,currency,bankaccountnumber,isvirtual", new QFilter[]{acctBankFilter});
        // 按账户id组装数据
        return Arrays.stream(bankAcctArr).filter(Objects::nonNull).collect(Collectors.toMap(bankAct -> bankAct.getLong("id"), Function.identity()));
    }

    /**
     * Builds one import object: copies IMPORT_KEYS, parses dates, stamps modify times, then takes
     * the account, its createorg as company and its bank, and sets the image data source and
     * unreceived type.
     */
    private DynamicObject newImportObject(Map<String, Object> data, Map<Long, DynamicObject> accountMap) {
        DynamicObject obj = TmcDataServiceHelper.newDynamicObject("bei_betransdetail_imp");
        for (String key : IMPORT_KEYS) {
            obj.set(key, data.get(key));
        }
        // getDataList puts bizdate as a Date and no biztime, so biztime is set only when the list
        // returned by customBeforeSave supplies one.
        checkAndSetDate(obj, data.get("bizdate"), "bizdate", "yyyy-MM-dd");
        checkAndSetDate(obj, data.get("biztime"), "biztime", "yyyy-MM-dd HH:mm:ss");
        obj.set("modifytime", DateUtils.getCurrentTime());
        obj.set("lastmodifytime", DateUtils.getCurrentTime());
        Long accountId = (Long) data.get("f_account_id");
        // The account must be present in accountMap, because company and bank are read from it on
        // the lines below.
        DynamicObject bankAcct = accountMap.get(accountId);
        obj.set("accountbank", bankAcct);
        obj.set("currency", data.get("f_currency"));
        obj.set("company", bankAcct.getDynamicObject("createorg"));
        obj.set("bank", bankAcct.getDynamicObject("bank"));
        // 设置默认数据来源和类型
        obj.set("datasource", DataSourceEnum.FROMIMG.getValue());
        obj.set("receredtype", ReceredTypeEnum.UNRECERED.getValue());
        return obj;
    }

    /**
     * A null value leaves the field unset, a Date is stored as is, a String is parsed with the
     * given pattern, and any other type is ignored.
     */
    private void checkAndSetDate(DynamicObject object, Object dateObj, String key, String format) {
        if (null == dateObj) {
            return;
        }
        if (dateObj instanceof Date) {
            object.set(key, dateObj);
        } else if (dateObj instanceof String) {
            object.set(key, DateUtils.stringToDate(dateObj.toString(), format));
        }
    }
}
