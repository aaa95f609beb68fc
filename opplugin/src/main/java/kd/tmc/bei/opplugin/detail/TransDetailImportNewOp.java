/*
 * Validates, completes and saves imported bank transaction-detail rows, then runs post-save
 * processing once the whole import has been saved. beforeSave hands each batch to
 * customBeforeSave. It groups rows by account and currency, checks duplicates, sort numbers and
 * permissions, and passes each row to beforeImportOp, which fills in company, bank and defaults.
 * Every validation failure is thrown by addErrMessage, so a row stops at its first error and is
 * removed from the batch. save collects the per-batch results in afterDealData. When the data
 * queue is empty, afterImportOp runs once in the background: it matches receipt/payment rules,
 * saves the rule names and calls the tda summary services.
 */
package kd.tmc.bei.opplugin.detail;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ObjectConverter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.DataSourceEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 功能说明：交易明细—引入（新）
 */
public class TransDetailImportNewOp extends BatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(TransDetailImportNewOp.class);
    /**
     * Per-instance counter that supplies the low five digits of generated sortno values, so rows
     * stamped in the same millisecond still get distinct, increasing numbers until the counter
     * wraps at 100000.
     */
    private long count = 0L;

    // 默认引入类型
    protected static final String OVERRIDE_NEW = "overridenew";
    // 多语言资源所属项目
    private static final String SYSTEM_TYPE = "tmc-bei-opplugin";

    /**
     * Shared across save calls. Each batch's result entries are appended here, and afterImportOp
     * reads the list and then replaces it with a new empty list.
     */
    private List<Map<String, Object>> afterDealData = new ArrayList<>(16);
    /**
     * Matches a single tab character. resolve uses it to strip tabs from imported time strings
     * before date conversion.
     */
    private final static Pattern pattern = Pattern.compile("\t");

    public String getDefaultImportType() {
        return OVERRIDE_NEW;
    }

    /**
     * Rows are keyed by detailid. beforeImportOp also uses detailid to tell overwrite rows, which
     * already exist in the database, from new rows.
     */
    public String getDefaultKeyFields() {
        return "detailid";
    }

    @Override
    protected void beforeSave(List<ImportBillData> rowdatas, ImportLogger logger) {
        super.beforeSave(rowdatas, logger);
        LOGGER.info(String.format("当前引入批次数据共 %s 条。", rowdatas.size()));
        // Failures are reported to the import logger at the row's start index and marked failed.
        // customBeforeSave removes those rows from rowdatas, so the parent save only receives rows
        // that passed.
        customBeforeSave(rowdatas, ctx.getFormShowParameterAppId(), (p, q) -> logger.log(p, q).fail());
    }

    /**
     * Makes the import run in batches. save relies on this, because it accumulates results across
     * batch calls until the queue is drained.
     */
    protected boolean isForceBatch() {
        return true;
    }

    /**
     * 自定义校验
     *
     * @param rowdatas
     */
    private void customBeforeSave(List<ImportBillData> rowdatas, String appId, BiConsumer<Integer, String> msgLog) {
        // 收集银行账号引入值
        Set<String> bankPropSet = new HashSet<>(rowdatas.size());
        // Collects the bank account numbers of all rows so they can be looked up in one query.
        // Rows without an accountbank value are skipped here and rejected later in beforeImportOp.
        for (ImportBillData rowdata : rowdatas) {
            JSONObject data = rowdata.getData();
            Map<String, Object> accountbankMap = (Map<String, Object>) data.get("accountbank");
            if (accountbankMap == null) {
                continue;
            }
            String acctBankPropVal = (String) accountbankMap.get("bankaccountnumber");
            bankPropSet.add(acctBankPropVal);
        }
        // 校验银行账号是否存在
        QFilter acctBankFilter = new QFilter("bankaccountnumber", "in", bankPropSet);
        // Loads the matching account records with their creating org and bank. These results are
        // later grouped by account number, and beforeImportOp uses the first record of each group.
        DynamicObjectCollection bankAcctArr = QueryServiceHelper.query("bd_accountbanks",
                "createorg.number,createorg.name,createorg.id,bank.id,bankaccountnumber",
                new QFilter[]{acctBankFilter});
        // <bankaccountnumber, 银行账号>
        Map<String, List<DynamicObject>> acctBanks = bankAcctArr.stream().filter(Objects::nonNull).collect(Collectors.groupingBy(bankAct -> bankAct.getString("bankaccountnumber")));
        // 校验用户是否有操作权限
        HasPermOrgResult allPermOrgs = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                "08", appId, "bei_betransdetail_imp", "4730fc9f000003ae");
        // Only logs the permission scope. The actual check happens per row in beforeImportOp
        // against the org that created the account.
        if (allPermOrgs.hasAllOrgPerm()) {
            LOGGER.info("有权限的组织: 全功能用户");
        } else {
            LOGGER.info("有权限的组织:" + allPermOrgs.getHasPermOrgs());
        }


        // Blank and null values are excluded, so only non-empty uniqueseq values that occur more
        // than once within this batch are treated as duplicates.
        List<String> uniqueSeqList = rowdatas.stream().map(ImportBillData::getData).map(b -> b.getString("uniqueseq")).filter(c -> (null != c && !c.trim().isEmpty())).collect(Collectors.toList());
        List<String> duplicateUniqueSeqList = getDuplicateElements(uniqueSeqList);

        List<String> detailIdList = rowdatas.stream().map(ImportBillData::getData).map(b -> b.getString("detailid")).filter(c -> (null != c && !c.trim().isEmpty())).collect(Collectors.toList());
        // 引入数据按银行账号+币别维度进行分组
        Map<String, List<ImportBillData>> groupMap = rowdatas.stream().collect(Collectors.groupingBy(v -> {
            // Builds the group key "accountNumber---currencyNumber", using the literals
            // "accountbank" or "currency" when a value is missing. The per-row loop below rebuilds
            // exactly the same key to look up the pair.
            Object acctBankPropVal = v.getData().get("accountbank") == null ? "accountbank" : ((Map<String, Object>) v.getData().get("accountbank")).get("bankaccountnumber");
            String currencyPropVal = v.getData().get("currency") == null ? "currency" : (String) ((Map<String, Object>) v.getData().get("currency")).get("number");
            return acctBankPropVal + "---" + currencyPropVal;
        }));
        // Maps each group key to a pair. The left value is true when no row in the group has a
        // sortno, so sort numbers are generated. The right value is true when only some rows have
        // one, which is an error.
        Map<String, Pair> needReSortMap = new HashMap<>(16);
        for (Map.Entry<String, List<ImportBillData>> entry : groupMap.entrySet()) {
            List<ImportBillData> dataList = entry.getValue();
            List<String> sortNoList = dataList.stream().map(ImportBillData::getData).map(b -> b.getString("sortno")).filter(c -> (null != c && !c.trim().isEmpty())).collect(Collectors.toList());
            boolean needReSort = sortNoList.size() < 1;
            // Example: a group of 3 rows with 1 sortno gives (false, true), and every row of that
            // group fails. With 0 sortnos it gives (true, false); with 3 it gives (false, false).
            boolean checkFlag = sortNoList.size() > 0 && sortNoList.size() < dataList.size();
            Pair pair = Pair.of(needReSort, checkFlag);
            needReSortMap.put(entry.getKey(), pair);
        }

        // Every row sharing a repeated detailid fails, including the first occurrence, because the
        // check below tests membership rather than position.
        List<String> duplicateDetailIdList = getDuplicateElements(detailIdList);


        // Finds which imported detailids already exist in the import entity. beforeImportOp treats
        // those rows as overwrites and does not apply defaults to them.
        DynamicObjectCollection existingDetails = QueryServiceHelper.query("bei_betransdetail_imp", "id,detailid", new QFilter[]{
                new QFilter("detailid", "in", detailIdList)});
        List<String> dbExistsList = existingDetails.stream().map(s -> s.getString("detailid")).collect(Collectors.toList());

        // An explicit iterator is needed so failed rows can be removed from rowdatas while the
        // loop is running.
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            String message = null;
            ImportBillData rowdata = it.next();
            JSONObject data = rowdata.getData();
            try {
                // Each check calls addErrMessage, which throws KDBizException. The first failing
                // check ends the row's processing, and the catch below records its message.
                if (duplicateUniqueSeqList != null && duplicateUniqueSeqList.size() > 0 && duplicateUniqueSeqList.contains(data.getString("uniqueseq"))) {
                    String errMsg = String.format(ResManager.loadKDString("已存在相同银行主键：%s的记录，本条数据引入失败。", "TransDetailImportNewOp_17", SYSTEM_TYPE), data.getString("uniqueseq"));
                    addErrMessage(errMsg);
                }
                if (duplicateDetailIdList != null && duplicateDetailIdList.size() > 0 && duplicateDetailIdList.contains(data.getString("detailid"))) {
                    String errMsg = String.format(ResManager.loadKDString("已存在流水号：%s的记录，本条数据引入失败。", "TransDetailImportNewOp_18", SYSTEM_TYPE), data.getString("detailid"));
                    addErrMessage(errMsg);
                }
                Map<String, Object> accountbankMap = (Map<String, Object>) data.get("accountbank");
                String acctBankPropVal = accountbankMap == null ? "accountbank" : (String) accountbankMap.get("bankaccountnumber");
                Map<String, Object> currencyMap = (Map<String, Object>) data.get("currency");
                String currencyPropVal = currencyMap == null ? "currency" : (String) currencyMap.get("number");
                String key = acctBankPropVal + "---" + currencyPropVal;
                Pair pair = needReSortMap.get(key);
                if (null != pair && (boolean) pair.getRight()) {
                    String errMsg = String.format(ResManager.loadKDString("账户“%1$s”（%2$s）本次引入数据中只有部分填写了排序号，请全部填写排序号后再引入；也可以全部清空，系统将自动根据数据引入时间进行排序。", "TransDetailImportNewOp_21", SYSTEM_TYPE), acctBankPropVal, currencyPropVal);
                    addErrMessage(errMsg);
                }
                // A missing pair counts as needing re-sort, the same as a group with no sortno at
                // all.
                boolean needReSort = null == pair || (boolean) pair.getLeft();
                this.beforeImportOp(data, acctBanks, allPermOrgs, dbExistsList, needReSort);
            } catch (KDBizException exc) {
                message = exc.getMessage();
                LOGGER.error("引入操作解析异常 - 业务异常 >>>> " + message);
            } catch (ParseException exc) {
                message = exc.getMessage();
                LOGGER.error("引入操作解析异常 - 解析异常 >>>> " + message);
            } finally {
                // A non-empty message means the row failed. It is logged when a logger was
                // supplied (the JSONObject overload passes null) and is always removed from the
                // batch.
                if (StringUtils.isNotEmpty(message)) {
                    if (null != msgLog) {
                        msgLog.accept(rowdata.getStartIndex(), message);
                    }
                    it.remove();
                }
            }
        }
    }

    /**
     * 自定义校验，校验失败的数据从结果中移除
     *
     * @param dataList
     */
    public List<JSONObject> customBeforeSave(List<JSONObject> dataList, String appId) {
        // Wraps each JSON object with start and end index 0. Because the row objects are modified
        // in place, the returned data carries the defaults and formatted dates that were added
        // during validation.
        List<ImportBillData> importBillData = dataList.stream().map(t -> new ImportBillData(t, 0, 0)).collect(Collectors.toList());
        this.customBeforeSave(importBillData, appId, null);
        return importBillData.stream().map(ImportBillData::getData).collect(Collectors.toList());
    }

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        // The parent's result data is cast to a list of maps. afterImportOp later expects each
        // entry to hold a boolean "success" and an "id".
        ApiResult apiResult = super.save(rowdatas, logger);
        List<Map<String, Object>> datas = (ArrayList<Map<String, Object>>) apiResult.getData();
        // afterDealData gathers the results of this import's batches until post-processing resets
        // it.
        afterDealData.addAll(datas);
        LinkedBlockingQueue<ImportBillData> dataQueue = ctx.getDataQueue(logger.getSrcFile());
        // An empty queue means no further batches remain. The post-processing task is scheduled
        // under the name "afterImportOp" through executeOnceIncludeRequestContext and runs with
        // the request context, so the current user is available.
        if (dataQueue.size() == 0) {
            //保存已结束
            ThreadPools.executeOnceIncludeRequestContext("afterImportOp", () -> {
                this.afterImportOp(afterDealData);
            });
        }
        return apiResult;
    }

    /**
     * Normalizes the dates, resolves org and bank from the matched account, and applies either the
     * overwrite handling or the new-row defaults. Any rule violation throws through addErrMessage.
     */
    private void beforeImportOp(JSONObject data, Map<String, List<DynamicObject>> acctBanks,
                                HasPermOrgResult permOrgResult, List<String> dbExistsList, boolean needReSort) throws ParseException {
        // 交易日期+交易时间，日期不一致时校验不通过
        String bizDateStr = data.getString("bizdate");
        String bizTimeStr = data.getString("biztime");
        // Runs only when both bizdate and biztime are given. bizdate is rewritten as yyyy-MM-dd
        // and biztime as yyyy-MM-dd HH:mm:ss, and the two calendar days must match.
        if (EmptyUtil.isNoEmpty(bizDateStr) && EmptyUtil.isNoEmpty(bizTimeStr)) {
            boolean isEqual = true;
            String formatBizDate = null;
            String formatBizTime = null;
            try {
                Date bizDate = (Date) new ObjectConverter.DateConverter().convert(bizDateStr);
                formatBizDate = DateUtils.formatString(bizDate, "yyyy-MM-dd");
                data.put("bizdate", formatBizDate);
                // Tabs are stripped first. For example, "\t12:00:00 " becomes "12:00:00" before it
                // is converted.
                Date bizTime = (Date) new ObjectConverter.DateConverter().convert(resolve(bizTimeStr));
                formatBizTime = DateUtils.formatString(bizTime, "yyyy-MM-dd");
                data.put("biztime", DateUtils.formatString(bizTime, "yyyy-MM-dd HH:mm:ss"));
                // If conversion fails, the catch throws the format error, so this comparison is
                // only reached with both values parsed.
                isEqual = formatBizDate.equals(formatBizTime);
            } catch (Exception e) {
                addErrMessage(ResManager.loadKDString("交易日期或交易时间格式不正确请检查。", "TransDetailImportNewOp_19", SYSTEM_TYPE));
            }
            if (!isEqual) {
                // 交易日期【{0}】与交易时间【{1}】的日期不一致，无法导入。
                addErrMessage(String.format(ResManager.loadKDString("交易日期【%1$s】与交易时间【%2$s】的日期不一致，无法导入。", "TransDetailImportNewOp_13", SYSTEM_TYPE), formatBizDate, formatBizTime));
            }
        }
        // 获取账号字段显示属性
        Map<String, Object> accountbankMap = (Map<String, Object>) data.get("accountbank");
        // addErrMessage throws, so the dereference of accountbankMap below is only reached when
        // the map is present.
        if (accountbankMap == null) {
            // 银行账户不能为空
            addErrMessage(ResManager.loadKDString("银行账户不能为空。", "TransDetailImportNewOp_22", SYSTEM_TYPE));
        }
        // The lookup value is whichever property the import used for the account (named by
        // importprop). It must match a key of acctBanks, which are grouped by bankaccountnumber.
        String propertyAccountBank = (String) accountbankMap.get("importprop");
        Object bankVal = accountbankMap.get(propertyAccountBank);

        // 查询银行账号是否存在
        List<DynamicObject> banks = acctBanks.get(String.valueOf(bankVal));
        if (banks != null && banks.size() > 0) {
            DynamicObject bankAcct = banks.get(0);
            // 判断是否有数据权限
            Long companyPkVal = bankAcct.getLong("createorg.id");
            // The permission check uses the org that created the account, not the company supplied
            // in the row.
            if (!permOrgResult.hasAllOrgPerm() && !permOrgResult.getHasPermOrgs().contains(companyPkVal)) {
                // 您没有%s组织的离线明细引入权限。
                addErrMessage(ResManager.loadKDString("您没有%s组织的离线明细引入权限。", "TransDetailImportNewOp_11", SYSTEM_TYPE, new Object[]{bankAcct.getString("createorg.name")}));
            }
            //校验组织编码
            Map<String, Object> detailCompany = (Map<String, Object>) data.get("company");
            // A company number in the row is only compared, never trusted. It must equal the
            // account's creating org, and it is then overwritten with that org below.
            if (detailCompany != null && detailCompany.size() > 0) {
                String companyNumber = (String) detailCompany.get("number");
                if (companyNumber != null && !Objects.equals(bankAcct.getString("createorg.number"), companyNumber)) {
                    // 资金组织编码与该银行账户系统内的资金组织编码不同，本条数据导入失败。
                    addErrMessage(ResManager.loadKDString("资金组织编码与该银行账户系统内的资金组织编码不同，本条数据导入失败。", "TransDetailImportNewOp_20", SYSTEM_TYPE));
                }
            }
            // 设置组织值
            Map<String, Object> companyMap = new HashMap<>(4);
            // The company and bank are referenced by number and by id respectively, through the
            // importprop convention the import uses to resolve base-data fields.
            companyMap.put("importprop", "number");
            companyMap.put("number", bankAcct.getString("createorg.number"));
            data.put("company", companyMap);

            // 设置归属银行id值
            Map<String, Object> bankMap = new HashMap<>(4);
            bankMap.put("importprop", "id");
            bankMap.put("id", bankAcct.getLong("bank.id"));
            data.put("bank", bankMap);
        } else {
            // 系统不存在“{0}”为“{1}”的银行账户。
            addErrMessage(String.format(ResManager.loadKDString("系统不存在“%1$s”为“%2$s”的银行账户。", "TransDetailImportNewOp_0", SYSTEM_TYPE), propertyAccountBank, accountbankMap.get(propertyAccountBank) + ""));
        }

        String detailId = data.getString("detailid");
        // detailId传值 & 库里存在 - 走覆盖逻辑
        if (!EmptyUtil.isEmpty(detailId) && dbExistsList.contains(detailId)) {
            // 重排序
            if (needReSort) {
                // Example: current time 1000 ms and count 7 gives 1000 × 100000 + 7 = 100000007.
                // Only rows in groups without any sortno are renumbered.
                data.put("sortno", DateUtils.getCurrentTime().getTime() * 100000L + (count++) % 100000L);
            }
        } else {
            setDefaultData(data);
        }
    }


    /**
     * 添加默认值
     *
     * @param data
     */
    private void setDefaultData(JSONObject data) {
        // Fills whichever of bizdate or biztime is missing from the other. If both are present,
        // they were already normalized in beforeImportOp.
        try {
            if (EmptyUtil.isNoEmpty(data.get("bizdate")) && EmptyUtil.isEmpty(data.get("biztime"))) {
                Object date = data.get("bizdate");
                Date convert = (Date) new ObjectConverter.DateConverter().convert(date);
                data.put("biztime", DateUtils.formatString(convert, "yyyy-MM-dd HH:mm:ss"));
            } else if (EmptyUtil.isEmpty(data.get("bizdate")) && EmptyUtil.isNoEmpty(data.get("biztime"))) {
                Object date = data.get("biztime");
                Date convert = (Date) new ObjectConverter.DateConverter().convert(date);
                data.put("bizdate", DateUtils.formatString(convert, "yyyy-MM-dd"));
            }
        } catch (Exception e) {
            addErrMessage(ResManager.loadKDString("交易日期或交易时间格式不正确请检查。", "TransDetailImportNewOp_17", "tmc-bei-business"));
        }

        // 流水号
        Object detailId = data.get("detailid");
        // A detailid that is null, empty or a single space gets a generated id from the table
        // alias of bei_transdetail_cas. The same value becomes the row's id (only if id is empty)
        // and its detailid.
        if (detailId == null || detailId.toString().length() == 0 || " ".equals(detailId.toString())) {
            String tableName = EntityMetadataCache.getDataEntityType("bei_transdetail_cas").getAlias();
            long id = DB.genLongId(tableName);
            setData(data, "id", id+"");
            setData(data, "detailid", id+"");
        }

        // 银行主键
        Object uniqueSeq = data.get("uniqueseq");
        // A missing uniqueseq reuses the row's id, which may have been set just above. Only if no
        // id exists is a new global id generated and used for both id and uniqueseq.
        if (uniqueSeq == null || uniqueSeq.toString().length() == 0 || " ".equals(uniqueSeq.toString())) {
            if (EmptyUtil.isEmpty(data.get("id"))) {
                long id = DBServiceHelper.genGlobalLongId();
                setData(data, "id", id+"");
                setData(data, "uniqueseq", id + "");
            } else {
                String id = data.getString("id");
                setData(data, "uniqueseq", id);
            }
        }
        // 单据状态
        setData(data, "billstatus", BillStatusEnum.SAVE.getValue());
        // 标记单据是否存在已录入的收/付款回单
        setData(data, "ismatchereceipt", Boolean.FALSE);
        // 是否数据导入
        setData(data, "isdataimport", Boolean.TRUE);
        setData(data, "isdowntobankstate", Boolean.FALSE);
        // 是否不需要收/付款回单
        setData(data, "isnoreceipt", Boolean.FALSE);
        setData(data, "iskdretflag", Boolean.FALSE);
        // 是否退票
        setData(data, "isrefund", Boolean.FALSE);
        setData(data, "isreced", Boolean.FALSE);
        // 上转至银行账户余额
        setData(data, "istransup", Boolean.FALSE);
        // 下转银行账户余额
        setData(data, "istransdown", Boolean.FALSE);
        // 是否银行代扣
        setData(data, "isbankwithholding", Boolean.FALSE);

        // 数据来源
        data.put("datasource", DataSourceEnum.IMPORT.getValue());
        // 排序号
        data.put("sortno", EmptyUtil.isEmpty(data.get("sortno"))
                ? DateUtils.getCurrentTime().getTime() * 100000L + (count++) % 100000L : data.get("sortno"));

        // 创建人
        Map<String, Object> creatorMap = (Map<String, Object>) data.get("creator");
        // The creator defaults to the current user, referenced by id.
        if (EmptyUtil.isEmpty(creatorMap)) {
            creatorMap = new HashMap<>(4);
            creatorMap.put("importprop", "id");
            creatorMap.put("id", RequestContext.get().getCurrUserId());
            data.put("creator", creatorMap);
        }
    }


    /**
     * 数据保存后执行
     */
    private void afterImportOp(List<Map<String, Object>> datas) {
        // Only entries reported as successful contribute their ids. After processing, the shared
        // list is replaced so the next import starts empty.
        if (datas == null) {
            return;
        }
        List<Long> pkIds = (List) datas.stream().filter(elem -> (boolean) elem.get("success")).map(elem -> elem.get("id")).collect(Collectors.toList());
        doAfterSaveImport(pkIds);
        afterDealData = new ArrayList<>(16);
    }

    public void doAfterSaveImport(List<Long> pkIds) {
        // Loads the saved records as bei_transdetail_cas, the entity that the rule match and the
        // tda calls work on.
        DynamicObject[] transDetails = TmcDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // 设置入账规则
        try {
            // Matches receipt/payment rules for the loaded ids. If an id appears twice in the
            // results, the merge function keeps the later rule name.
            List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(Arrays.stream(transDetails).map(DataEntityBase::getPkValue).toArray());
            Map<Object, String> matchResultMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (k, v) -> v));
            for (DynamicObject detail : transDetails) {
                detail.set("rulename", matchResultMap.get(detail.getPkValue()));
            }
            // A failure in rule matching or saving is only logged. The tda services below are
            // still called with the loaded records.
            SaveServiceHelper.save(transDetails);
        } catch (Exception e) {
            LOGGER.error(String.format("设置入账规则微服务调用失败，异常信息：%s", ExceptionUtils.getExceptionStackTraceMessage(e)));
        }
        // 调用tda微服务
        invokeTdaMService(transDetails);
    }

    /**
     * Sends one {orgId, bizDate} entry per record to the transaction summary service, then all
     * bill numbers to the big-amount service. Any exception is logged and not rethrown.
     */
    private void invokeTdaMService(DynamicObject[] transDetails) {
        try {
            List<Map<String, Object>> tdaParams = new ArrayList<>(transDetails.length);
            for (DynamicObject detail : transDetails) {
                Map<String, Object> tdaParam = new HashMap<>(4);
                tdaParam.put("orgId", detail.getDynamicObject("company").getLong("id"));
                tdaParam.put("bizDate", DateUtils.formatString(detail.getDate("bizdate"), "yyyy-MM-dd"));
                tdaParams.add(tdaParam);
            }
            LOGGER.info("交易明细离线引入时调用tda微服务接口参数，tdaParams " + JSONArray.toJSONString(tdaParams));
            DispatchServiceHelper.invokeBizService("tmc", "tda", "transDetailSummaryService", "batchSummary", tdaParams.toArray());

            List<String> billnoList = Arrays.stream(transDetails).map(t -> t.getString("billno")).collect(Collectors.toList());
            LOGGER.info("交易明细离线引入时调用tda微服务接口参数，billnoList " + JSONArray.toJSONString(billnoList));
            DispatchServiceHelper.invokeBizService("tmc", "tda", "bigAmountSummaryService", "batchBigAmount", billnoList.toArray());
        } catch (Exception e) {
            LOGGER.error("交易明细离线引入时调用tda微服务失败，异常信息：", e);
        }
    }


    /**
     * 字段为空时才设置值
     *
     * @param data
     * @param key
     * @param value
     */
    private void setData(Map<String, Object> data, String key, Object value) {
        // Writes the value only when the current value is empty, so values the user imported are
        // kept.
        if (EmptyUtil.isEmpty(data.get(key))) {
            data.put(key, value);
        }
    }


    /**
     * Every validation error is reported by throwing, so callers never continue past a failed
     * check. customBeforeSave catches the exception and turns it into a per-row failure.
     */
    protected void addErrMessage(String message) {
        throw new KDBizException(message);
    }


    private String resolve(String bizTimeStr) {
        Matcher matcher = pattern.matcher(bizTimeStr);
        return matcher.replaceAll("").trim();
    }

    /**
     * Counts each element's occurrences and returns those seen more than once. For example, [a, b,
     * a] gives [a]. The result order follows the intermediate hash map, not the input.
     */
    private <E> List<E> getDuplicateElements(List<E> list) {
        return list.stream() // list 对应的 Stream
                .collect(Collectors.toMap(e -> e, e -> 1, Integer::sum)) // 获得元素出现频率的 Map，键为元素，值为元素出现的次数
                .entrySet() // 所有 entrySet 集合
                .stream() // 转成 stream 流
                .filter(entry -> entry.getValue() > 1) // 过滤出元素出现次数大于 1 的 entry
                .map(Map.Entry::getKey) // 获得 entry 的键（重复元素）对应的 Stream
                .collect(Collectors.toList()); // 转成 List
    }

}
