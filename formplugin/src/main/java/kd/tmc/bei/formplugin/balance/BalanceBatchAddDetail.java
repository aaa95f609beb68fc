/*
 * Builds a balance-detail entry with one row per bank account, currency and day from the
 * parameters the caller passes in, then writes each row to bei_bankbalance once the form's save
 * succeeds. On opening, afterBindData clears amount, valibalance and lstbalance and builds the
 * rows. It then looks each row up in bei_bankbalance, copying in the stored amounts and setting
 * isoverride to 1 where a match is found. After a successful save, the form asks the user to
 * confirm if any row is flagged, and the Yes answer in confirmCallBack saves every row. With no
 * flagged rows, every row is saved directly. In both cases an isSuccess flag goes back to the
 * parent and the form closes.
 */
package kd.tmc.bei.formplugin.balance;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.DateFormatUtil;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;

/**
 * Plugin for the batch balance-entry form; the rows live in the entryentity entry and are
 * persisted by doSaveOperation rather than by the form's own save.
 */
public class BalanceBatchAddDetail extends AbstractTmcBillEdit {

    private static final Log logger = LogFactory.getLog(BalanceBatchAddDetail.class);

    private static final String ENTRY_ENTITY = "entryentity";

    /**
     * Used both as the row field that marks an existing balance and as the callback id of the
     * overwrite prompt, so confirmCallBack can recognise its own prompt.
     */
    private static final String KEY_OVERRIDE = "isoverride";

    /**
     * Key of the Boolean map returned to the parent form to report whether all rows were written.
     */
    private static final String KEY_SUCCESS = "isSuccess";

    private static final String START_DATE = "startdate";

    private static final String END_DATE = "enddate";

    /**
     * Resource project key passed to every ResManager.loadKDString call for the localized
     * messages.
     */
    private static final String SYSTEM_TYPE = "tmc-bei-formplugin";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Clears these three values before the rows are built.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "amount",null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "valibalance",null);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "lstbalance",null);
        // Rows must exist before checkOverride runs, because it walks the entry that
        // detailBalanceInit fills.
        detailBalanceInit();
        checkOverride();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldName = e.getProperty().getName();
        // Typing an amount on a row copies the same value into that row's valibalance. Values are
        // written straight into the row objects, so the entry grid is refreshed afterwards to show
        // them.
        if (fieldName.equals("amount")) {
            ChangeData[] changeSet = e.getChangeSet();
            for (ChangeData changeData : changeSet) {
                DynamicObject dataEntity = changeData.getDataEntity();
                dataEntity.set("valibalance", changeData.getNewValue());
            }
            this.getView().updateView(ENTRY_ENTITY);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The form's save has passed; only now are the bei_bankbalance records written, by the
        // branches below.
        if ("save".equals(operateKey) && args.getOperationResult().isSuccess()) {
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
            List<DynamicObject> balanceList = new ArrayList<>(10);
            List<String> tipList = new ArrayList<>(10);
            for (DynamicObject entryEntity : entryEntities) {
                // Only rows that checkOverride matched to a stored balance carry 1 here.
                if (entryEntity.getInt(KEY_OVERRIDE) == 1) {
                    balanceList.add(entryEntity);
                    DynamicObject bankAcct = entryEntity.getDynamicObject("accountbank");
                    DynamicObject currency = entryEntity.getDynamicObject("currency");
                    // One line per flagged row, filled with the bank account number, the date as
                    // yyyy-MM-dd and the currency name.
                    tipList.add(String.format(ResManager.loadKDString("账号%1$s已存在%2$s的%3$s余额。",
                            "BalanceBatchAddDetail_0",SYSTEM_TYPE,new Object[0]),
                            bankAcct.getString("number"),
                            DateUtils.formatString(entryEntity.getDate("bizdate"), "yyyy-MM-dd"),
                            currency.getString("name")));
                }
            }

            // 如果有需要覆盖的数据，弹框提示
            if (!balanceList.isEmpty()) {
                StringBuilder stringBuilder = new StringBuilder();
                for (String tip : tipList) {
                    stringBuilder.append(tip);
                    stringBuilder.append(" \n");
                }
                stringBuilder.append(ResManager.loadKDString("请确认是否覆盖更新？",
                        "BalanceBatchAddDetail_1",SYSTEM_TYPE,new Object[0]));
                // Nothing is saved yet; confirmCallBack does the writing only on Yes. On No the
                // form stays open and no row is written.
                this.getView().showConfirm(stringBuilder.toString(), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_OVERRIDE, this));
            } else {
                // No stored balance matched, so every row is inserted as a new record.
                Map<String, Boolean> map = new HashMap<>(2);
                // A KDBizException from one row ends the loop there, so later rows are skipped and
                // the parent receives isSuccess false. Other exception types are not caught here.
                try {
                    for (DynamicObject entryEntity : entryEntities) {
                        doSaveOperation(entryEntity);
                    }
                    map.put(KEY_SUCCESS, true);
                } catch (KDBizException e) {
                    logger.error("手工新增余额保存失败 {}", e.getMessage());
                    map.put(KEY_SUCCESS, false);
                }
                this.getView().returnDataToParent(map);
                this.getView().close();
            }
        } else if ("save".equals(operateKey) && !args.getOperationResult().isSuccess()) {
            OperationResult opResult = args.getOperationResult();
            // Turns off the default message so the custom summary below is the only one shown.
            opResult.setShowMessage(false);
            int entrySize = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY).size();
            List<String> errorMsg = new ArrayList<>(entrySize);
            // Only the first validate result is read (with none, the operation's own errors), and its
            // messages become the detail text, one per line.
            List<OperateErrorInfo> allErrorInfo = opResult.getValidateResult().getValidateErrors().isEmpty() ? opResult.getAllErrorInfo()
                    : ((ValidateResult) opResult.getValidateResult().getValidateErrors().get(0)).getAllErrorInfo();
            for (OperateErrorInfo errorInfo : allErrorInfo) {
                errorMsg.add(errorInfo.getMessage());
            }
            String errorMsgDetail = String.join("\r\n", errorMsg);
            // The title counts every row as failed: with 4 rows it reads 4 rows, 0 saved, 4
            // failed, since %1$s fills both counts.
            String title = String.format(ResManager.loadKDString("共%1$s行分录，保存成功0行，失败%1$s行。",
                    "BalanceBatchAddDetail_4",SYSTEM_TYPE,new Object[0]), entrySize);
            this.getView().showMessage(title, errorMsgDetail, MessageTypes.Default);
        } else if ("cancel".equals(operateKey)) {
            // A cancel returns a single-entry map with key cancel set to true instead of an
            // isSuccess flag.
            this.getView().returnDataToParent(Collections.singletonMap("cancel", true));
            this.getView().close();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
            // An empty entry cancels the save here, with a tip, before any record could be
            // written.
            if (entryEntities.isEmpty()) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("余额明细信息为空，请确认后保存。",
                                "BalanceBatchAddDetail_3",SYSTEM_TYPE,new Object[0]));
                args.setCancel(true);
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Runs only for the overwrite prompt answered Yes. All rows are written, not just the
        // flagged ones: flagged rows update their stored record and the rest are inserted.
        if (KEY_OVERRIDE.equals(messageBoxClosedEvent.getCallBackId()) && MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
            Map<String, Boolean> map = new HashMap<>(2);
            try {
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(ENTRY_ENTITY);
                for (DynamicObject entryEntity : entryEntities) {
                    doSaveOperation(entryEntity);
                }
                map.put(KEY_SUCCESS, true);
            } catch (KDBizException e) {
                logger.error("余额覆盖保存失败 {}", e.getMessage());
                map.put(KEY_SUCCESS, false);
            }
            this.getView().returnDataToParent(map);
            this.getView().close();
        }
    }

    /**
     * 初始化界面数据
     */
    private void detailBalanceInit() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // The accountbank parameter is a JSON array whose items hold the account id under
        // fbasedataid.id; paramConvert turns them into loaded bd_accountbanks records.
        DynamicObject[] accounts = paramConvert((JSONArray) formShowParameter.getCustomParam("accountbank"), "bd_accountbanks");
        // Both bounds arrive as strings and are parsed by DateFormatUtil.
        Date startDate = DateFormatUtil.FormatDate((String) formShowParameter.getCustomParam(START_DATE));
        Date endDate = DateFormatUtil.FormatDate((String) formShowParameter.getCustomParam(END_DATE));
        List<Map<String, Object>> dataMapList = new ArrayList<>(10);
        for (DynamicObject account : accounts) {
            // Builds one row per account, currency and day. For example, 2 accounts with one
            // currency each over 3 days give 6 rows.
            DynamicObjectCollection currencies = account.getDynamicObjectCollection("currency");
            for (DynamicObject currency : currencies) {
                Calendar calendar = new GregorianCalendar();
                calendar.setTime(startDate);
                while (calendar.getTime().compareTo(endDate) <= 0) {
                    Map<String, Object> dataMap = new HashMap<>(10);
                    dataMap.put("company", account.getDynamicObject("company"));
                    dataMap.put("accountbank", account);
                    // Each currency item is a multi-select entry; the currency record itself sits
                    // under fbasedataid.
                    dataMap.put("currency", currency.getDynamicObject("fbasedataid"));
                    dataMap.put("bizdate", calendar.getTime());
                    dataMap.put("bank", account.getDynamicObject("bank").getString("name"));
                    dataMap.put("acctname", account.getString("acctname"));
                    dataMapList.add(dataMap);
                    // Each pass adds one day. The loop includes endDate: a range from the 1st to the
                    // 3rd gives three rows per account and currency. If startDate is after endDate,
                    // no rows are built.
                    calendar.add(Calendar.DATE, 1);
                }
            }
        }
        // 按日期排序
        dataMapList.sort((m1, m2) -> {
            Date d1 = (Date) m1.get("bizdate");
            Date d2 = (Date) m2.get("bizdate");
            return d1.compareTo(d2);
        });
        AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
        // 记录数据变更标记，填充分录后恢复
        boolean dataChanged = this.getModel().getDataChanged();
        model.beginInit();
        TmcViewInputHelper.batchFillEntity(ENTRY_ENTITY,model, dataMapList);
        model.endInit();
        getView().updateView(ENTRY_ENTITY);
        getModel().setDataChanged(dataChanged);
    }

    /**
     * 检查余额是否存在，如果存在，说明需要覆盖
     *
     * @param balance 余额明细
     * @return 余额
     */
    private DynamicObject checkIfExist(DynamicObject balance) {
        DynamicObject currency = balance.getDynamicObject("currency");
        DynamicObject accountBank = balance.getDynamicObject("accountbank");
        // 查询银行余额是否存在
        String companyNum = accountBank.getDynamicObject("company").getString("number");
        String currencyNum = currency.getString("number");
        QFilter qFilter = new QFilter("accountbank.bankaccountnumber", "=", accountBank.getString("bankaccountnumber"));
        qFilter.and(new QFilter("company.number", "=", companyNum));
        qFilter.and(new QFilter("currency.number", "=", currencyNum));
        qFilter.and(new QFilter("bizdate", "=", balance.getDate("bizdate")));
        return BusinessDataServiceHelper.loadSingle("bei_bankbalance", qFilter.toArray());
    }

    /**
     * 转换前台传递的参数为实体
     *
     * @param params     参数
     * @param entityName 实体标识
     * @return 实体
     */
    private DynamicObject[] paramConvert(JSONArray params, String entityName) {
        // A set drops repeated ids, so an account passed twice is loaded only once.
        Set<Long> ids = new HashSet<>(10);
        for (int i = 0; i < params.size(); i++) {
            JSONObject param = params.getJSONObject(i);
            JSONObject dy = param.getJSONObject("fbasedataid");
            ids.add(dy.getLong("id"));
        }
        String selectStr = "id";
        // Only bos_org and bd_accountbanks get extra fields; any other entity is loaded with its
        // id alone.
        if ("bos_org".equals(entityName)) {
            selectStr = "id, number, name, firmtype, isbankroll";
        } else if ("bd_accountbanks".equals(entityName)) {
            selectStr = "id, bankaccountnumber, company, currency, bizdate, bank, acctname";
        }
        return BusinessDataServiceHelper.load(entityName, selectStr, new QFilter("id", "in", ids).toArray());
    }

    /**
     * 保存余额明细
     *
     * @param entryEntity 余额明细
     */
    private void doSaveOperation(DynamicObject entryEntity) {
        // A flagged row updates the stored record, which is found again through checkIfExist
        // because the row carries only the flag, not the record. An unflagged row builds a new
        // bei_bankbalance record.
        boolean isOverride = entryEntity.getInt(KEY_OVERRIDE) == 1;
        DynamicObject accountBank = entryEntity.getDynamicObject("accountbank");
        DynamicObject balance;
        // 如果覆盖，手工更新覆盖数据
        if (isOverride) {
            balance = checkIfExist(entryEntity);
            if (EmptyUtil.isEmpty(balance)) {
                logger.error("覆盖余额异常，获取的余额信息【账户 {}，余额日期 {}】为空。",
                        accountBank.getString("name"),
                        this.getModel().getValue("bizdate"));
                // The stored record can be gone by save time; throwing KDBizException lets the
                // calling loop stop and report isSuccess false.
                throw new KDBizException(
                        ResManager.loadKDString("余额覆盖异常，获取的余额信息为空。",
                                "BalanceBatchAddDetail_2",SYSTEM_TYPE,new Object[0]));
            }
            balance.set("isupdate", "1");
        } else {
            // 如果不覆盖，新增保存数据
            balance = BusinessDataServiceHelper.newDynamicObject("bei_bankbalance");
            balance.set("accountbank", accountBank);
            balance.set("company", entryEntity.getDynamicObject("company"));
            balance.set("bizdate", entryEntity.getDate("bizdate"));
            balance.set("currency", entryEntity.getDynamicObject("currency"));
            balance.set("bank", accountBank.getDynamicObject("bank"));
            balance.set("creator", RequestContext.get().getCurrUserId());
            balance.set("createtime", DateUtils.getCurrentTime());
        }
        // The bill number is HAND- followed by the current time in milliseconds. It is also
        // replaced on overwritten records, together with the amounts, datasource and modifier
        // fields below.
        balance.set("billno", "HAND-".concat(String.valueOf(System.currentTimeMillis())));
        balance.set("amount", entryEntity.getBigDecimal("amount"));
        balance.set("valibalance", entryEntity.getBigDecimal("valibalance"));
        balance.set("lstbalance", entryEntity.getBigDecimal("lstbalance"));
        balance.set("freezebalance", entryEntity.getBigDecimal("freezebalance"));
        balance.set("datasource", "hand");
        balance.set("modifier", RequestContext.get().getCurrUserId());
        balance.set("modifytime", DateUtils.getCurrentTime());
        // Existing records go through update and new ones through save, matching how balance was
        // obtained above.
        if (isOverride) {
            SaveServiceHelper.update(new DynamicObject[]{balance});
        } else {
            SaveServiceHelper.save(new DynamicObject[]{balance});
        }
    }

    /**
     * 检查覆盖，如果当前日期有数据，那么就自动填写上
     */
    private void checkOverride() {
        // Rows are read from the data entity's collection; matches get the stored amounts so the
        // user sees and edits the existing balance.
        DynamicObjectCollection entryEntities = this.getModel().getDataEntity().getDynamicObjectCollection(ENTRY_ENTITY);
        for (DynamicObject entryEntity : entryEntities) {
            // 查询银行余额是否存在
            DynamicObject balance = checkIfExist(entryEntity);

            if (EmptyUtil.isNoEmpty(balance)) {
                entryEntity.set("amount", balance.getBigDecimal("amount"));
                entryEntity.set("valibalance", balance.getBigDecimal("valibalance"));
                entryEntity.set("freezebalance", balance.getBigDecimal("freezebalance"));
                entryEntity.set("lstbalance", balance.getBigDecimal("lstbalance"));
                // The flag sends the row to the overwrite prompt and the update path at save time.
                entryEntity.set(KEY_OVERRIDE, 1);
            }
        }
        // Values were set directly on the row objects, so the grid is refreshed to show the copied
        // amounts.
        this.getView().updateView(ENTRY_ENTITY);
    }

}
