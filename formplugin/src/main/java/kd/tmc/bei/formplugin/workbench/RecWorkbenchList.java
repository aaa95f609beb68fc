package kd.tmc.bei.formplugin.workbench;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.opservice.helper.RecPayRuleHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.compare.StopWatchWithSummary;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 收款交易明细工作台列表插件
 *
 */
public class RecWorkbenchList extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(RecWorkbenchList.class);
    private static final String UP_BILL = "upbill";

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // Both the header and the entry bill number columns open the receipt bill instead of the
        // default link action.
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) { //收款单号
            args.setCancel(true);
            BillList billList = this.getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                //请选择要执行的数据。
                getView().showErrorNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_43", "tmc-bei-formplugin", new Object[0]));
                return;
            }
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(), "bei_transdetail_cas", "id,claimnoticebillno,recedbillnumber,recedbillentry,e_recedbilltype,e_recedbillid");
            String claimBillNo = detail.getString("claimnoticebillno");
            if (BeiHelper.isEmpty(claimBillNo)) {
                // The entry row is matched by the entry key of the clicked row, and the receipt
                // bill recorded there is opened.
                DynamicObject recedbill = detail.getDynamicObjectCollection("recedbillentry").stream().filter(o -> selectedRow.getEntryPrimaryKeyValue().equals((o.getPkValue()))).findFirst().orElse(null);
                if (recedbill != null) {
                    this.viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
                }
                else {
                    // With no entry row, the code falls back to the receipt bill found through the
                    // BOTP link from this detail.
                    DynamicObject recBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detail.getPkValue(), "cas_recbill");
                    if (recBill != null) {
                        viewBill("cas_recbill", recBill.getPkValue());
                    }
                    else {
                        // With no linked bill either, trackdown runs with the edit-status variable
                        // set to "true".
                        OperateOption option = OperateOption.create();
                        option.setVariableValue("botp_track_edit_status", "true");
                        this.getView().invokeOperation("trackdown", option);
                    }
                }
            }
            else {
                // With a claim notice, only an entry whose bill type is cas_recbill is opened.
                // Otherwise the id is 0, and the exists check below decides whether anything
                // opens.
                Long recedbillid = detail.getDynamicObjectCollection("recedbillentry")
                        .stream()
                        .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals((o.getPkValue())))
                        .filter(o -> "cas_recbill".equals(o.getString("e_recedbilltype"))).map(o -> o.getLong("e_recedbillid")).findFirst().orElse(0L);
                if (QueryServiceHelper.exists("cas_recbill", recedbillid))
                    viewBill("cas_recbill", recedbillid);
            }
        }
    }

    /**
     * Opens the bill in edit status on a new main tab.
     */
    private void viewBill(String formId, Object pkValue) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setStatus(OperationStatus.EDIT);
        showParameter.setFormId(formId);
        showParameter.setPkId(pkValue);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The progress labels are set once, when the list data is created.
        getModel().setValue("progtext", ResManager.loadKDString("已入账", "RecWorkbenchList_1", "tmc-bei-formplugin", new Object[0]));
        getModel().setValue("progtext1", ResManager.loadKDString("待入账", "RecWorkbenchList_2", "tmc-bei-formplugin", new Object[0]));
        getModel().setValue("progtext2", ResManager.loadKDString("全部", "RecWorkbenchList_3", "tmc-bei-formplugin", new Object[0]));
        getModel().setValue("progtext3", ResManager.loadKDString("在途收款单", "RecWorkbenchList_4", "tmc-bei-formplugin", new Object[0]));
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this list carries batch size "0" in its options.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Export by selected fields needs at least one selected row.
        if ("exportlistbyselectfields".equals(operateKey) && selectedRows.size() < 1) {
            //请选择要执行的数据。
            this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_14", "tmc-bei-formplugin", new Object[0]));
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (operationResult != null && operationResult.isSuccess()) {
            // A fresh global id is made for each operation. Auto-match results of this run are
            // saved and later queried under this number.
            String thisOpnumber = DB.genGlobalLongId() + "";
            ListShowParameter showPara = new ListShowParameter();
            switch (operateKey) {
                case "rulesetting":
                    showPara.setBillFormId("cas_recpayrule");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showPara);
                    break;
                case "matchrulesetting":
                    showPara.setBillFormId("cas_smartmatch");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showPara);
                    break;
                case "recered":
                    this.confirmEnter(selectedRows, thisOpnumber);
                    break;
                case "cancelrecered":
                    this.refreshList();
                    this.getView().showSuccessNotification(ResManager.loadKDString("取消入账成功。",
                            "RecWorkbenchList_11", "tmc-bei-formplugin", new Object[0]));
                    break;
                case "automatch":
                    this.matchEnter(selectedRows, thisOpnumber);
                    break;
                case "cancelmatch":
                    this.cancelMatch();
                    break;
                case "dorule":
                    this.ruleEnter(selectedRows, thisOpnumber);
                    break;
                case "dohand":
                case "handmerge": {
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    Object recordbotn = getModel().getDataEntity().get("recordbotn");
                    // On the tab for entered details, hand entry is refused.
                    if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
                        //只有“待入账”状态的交易明细才能进行入账操作。
                        getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。",
                                "RecWorkbenchList_7", "tmc-bei-formplugin", new Object[0]));
                        return;
                    }

                    // The callback id decides which branch of closedCallBack handles the returned
                    // business info.
                    String closeCallBackId = operateKey.equals("dohand") ? "cas_recbizinfo" : "cas_recbizinfomerge";
                    //弹出业务信息选择框
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "company", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                    // The company is passed to the business info form only when all selected
                    // details share one; otherwise it is null.
                    List<Long> companyIds = transDetails.stream().map(t -> t.getLong("company")).distinct().collect(Collectors.toList());
                    Long companyId = null;
                    if (companyIds.size() == 1) {
                        companyId = companyIds.get(0);
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setCustomParam("call", closeCallBackId);
                    fsp.setCustomParam("recorg", companyId);
                    fsp.setFormId("cas_recbizinfo");
                    CloseCallBack callBack = new CloseCallBack(this, closeCallBackId);
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    getView().showForm(fsp);

                    break;
                }
                default:
                    break;
            }
        } else {
            // After a failed cancel or rule operation, the list is refreshed so it shows the
            // current state.
            switch (operateKey) {
                case "cancelmatch":
                case "cancelrecered":
                case "dorule":
                    refresh();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Opens a modal form whose close callback id is also passed as the "call" parameter.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call", callBackBtn);
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    private void refreshList() {
        getView().invokeOperation("refresh");
    }

    /**
     * Confirms selected pending details as entered. Claimed details are reported and removed; the
     * rest go to manual linking or auto-match depending on cs115.
     */
    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty() || selectedRows.size() == 0) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            //只有“待入账”状态的交易明细才能进行入账操作。
            this.getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。",
                    "RecWorkbenchList_12", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        // 校验 已进行通知认领操作并且未取消认领，提示”该交易明细已进行通知认领，请取消通知认领再入账。
        Boolean errorFlag = Boolean.FALSE;
        OperationResult result = new OperationResult();
        // The bill count is taken before claimed rows are removed, so it includes them.
        result.setBillCount(selectedRows.getPrimaryKeyValues().length);
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        if (transDetails != null && transDetails.length > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。",
                            "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                    // Claimed rows are removed from the selection, but transDetails still holds
                    // them. So the parameter, account, currency and amount checks below run over
                    // every loaded detail.
                    selectedRows.removeIf(row1 -> row1.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                    errorFlag = Boolean.TRUE;
                }
            }
        }

        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }
        //校验所选数据组织是否一致与是否开启手工关联（cs115）
        Set<Boolean> isEnable = Arrays.stream(transDetails).map(o -> {
            Long company = (Long) o.getDynamicObject("company").getPkValue();
            return SystemParameterHelper.getParameterBoolean(company, "cs115");
        }).collect(Collectors.toSet());
        Set<Object> accountbank = new HashSet<>(10);
        Set<Object> currency = new HashSet<>(10);
        if (isEnable.size() != 1) {
            // Only the first detail's key is attached to this error.
            result.addErrorInfo(getOperateErrorInfo(transDetails[0].getPkValue(), ResManager.loadKDString("所选数据组织不一致,或者未开启手工关联,请检查。",
                    "PassivePayWorkbenchPlugin_3", "tmc-bei-formplugin", new Object[0])));
            BeiHelper.showOperationResultMulti(result, ResManager.loadKDString("确认已入账",
                    "RecWorkbenchList_39", "tmc-bei-formplugin", new Object[0]), this.getView());
            return;
        }
        // With cs115 on, the manual link selection form opens. With it off, auto-match is tried,
        // and without a match the details are confirmed as entered directly.
        if (isEnable.contains(true)) {
            //校验所选交易明细的银行账户、币别是否一致
            if (transDetails.length > 0) {
                accountbank = Arrays.stream(transDetails).map(o -> {
                    return o.getDynamicObject("accountbank").getPkValue();
                }).collect(Collectors.toSet());
                currency = Arrays.stream(transDetails).map(o -> {
                    return o.getDynamicObject("currency").getPkValue();
                }).collect(Collectors.toSet());
                // Every selected detail must share one bank account and one currency. Those single
                // values are then passed to the selection form.
                if (accountbank.size() != 1 || currency.size() != 1) {
                    result.addErrorInfo(getOperateErrorInfo(transDetails[0].getPkValue(), ResManager.loadKDString("所选交易明细的银行账户或币别不一致，请重新选择。",
                            "PassivePayWorkbenchPlugin_2", "tmc-bei-formplugin", new Object[0])));
                    errorFlag = Boolean.TRUE;
                }
            }
            if (errorFlag) {
                BeiHelper.showOperationResultMulti(result, ResManager.loadKDString("确认已入账",
                        "RecWorkbenchList_39", "tmc-bei-formplugin", new Object[0]), this.getView());

                return;
            }
            //所选交易明细的贷方金额总额
            BigDecimal totalamount = Arrays.stream(transDetails).map(o -> o.getBigDecimal("creditamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            //弹出手工关联选单界面
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("cas_handselectbill");
            fsp.setCustomParam("type", "rec");
            fsp.setCustomParam("selectId", selectedPks);
            if (accountbank != null) {
                Iterator<Object> accountbankIt = accountbank.iterator();
                if (accountbankIt.hasNext()) {
                    fsp.setCustomParam("accountbank", accountbankIt.next());
                }
            }
            // The first detail's company is passed. Only the cs115 values were checked to agree,
            // not the companies themselves.
            fsp.setCustomParam("orgId", (Long) transDetails[0].getDynamicObject("company").getPkValue());
            if (currency != null) {
                Iterator<Object> currencyIt = currency.iterator();
                if (currencyIt.hasNext()) {
                    fsp.setCustomParam("currency", currencyIt.next());
                }
            }
            fsp.setCustomParam("totalamount", totalamount);
            // Only distinct non-empty counterparty account numbers are kept. The parameter is set,
            // as a JSON array, only when at least one exists.
            Set<String> oppbanknumber = Arrays.stream(transDetails).map(o -> o.getString("oppbanknumber")).filter(o -> o != null && !"".equals(o)).collect(Collectors.toSet());
            if (oppbanknumber != null && oppbanknumber.size() > 0)
                fsp.setCustomParam("oppbanknumber", JSON.toJSONString(oppbanknumber));
            CloseCallBack callBack = new CloseCallBack(this, "reccallback");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            getView().showForm(fsp);
        } else {//否    执行入账操作
            boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows,
                    Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP), thisOpnumber);
            if (!isHasMatch) {//若无匹配规则 则人工确认
                DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                DynamicObject[] transbills = BusinessDataServiceHelper.load(selectedPks, type);
                // With no match result, the details are set to accounted in place by receredOp,
                // without any push.
                this.receredOp("recered", transbills, type); // 进行入账操作
                result.setSuccess(true);
                result.setSuccessPkIds(Arrays.asList(selectedPks));
                // errorFlag can only be true here because claimed details were removed, so the
                // result dialog lists their errors.
                if (errorFlag) {
                    showOperationResultMulti(result, ResManager.loadKDString("确认已入账",
                            "RecWorkbenchList_39", "tmc-bei-formplugin", new Object[0]), false);
                } else {
                    this.getView().showSuccessNotification(ResManager.loadKDString("入账成功确认。",
                            "RecWorkbenchList_13", "tmc-bei-formplugin", new Object[0]));
                }
                this.refresh();
            } else {//有匹配规则     生成结果单    确认
                //查询已生成的自动匹配结果单
                QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
                // Results are found by the number generated for this run, so only matches written
                // by the autoMatch call above are counted.
                DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
                Set<Object> remainDetailIds = new HashSet<>();
                Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.length);

                for (DynamicObject automatchresultsave : automatchresultsaves) {
                    DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                    // Only the first entry of each result is read, and its billid is taken as the
                    // matched detail id. Every result loaded must have at least one entry with a
                    // numeric billid.
                    Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                    //匹配已生成操作记录 并成功关联的交易明细id
                    successDetailIds.add(billid);
                }

                //获取剩余进行入账操作的交易明细id
                for (Object object : selectedPks) {
                    // successDetailIds holds Long values and contains uses equals. A selected key
                    // is excluded only when it is a Long of the same value; otherwise it stays in
                    // the remaining set.
                    if (!successDetailIds.contains(object)) {
                        remainDetailIds.add(object);
                    }
                }
                if (!BeiHelper.isEmpty(remainDetailIds) && remainDetailIds.size() >= 1) {
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                    DynamicObject[] transbills = BusinessDataServiceHelper.load(remainDetailIds.toArray(), type);
                    this.receredOp("recered", transbills, type); // 进行入账操作
                }
                result.setSuccess(true);
                result.setSuccessPkIds(Arrays.asList(selectedPks));
                if (errorFlag) {
                    showOperationResultMulti(result, ResManager.loadKDString("入账成功确认。",
                            "RecWorkbenchList_13", "tmc-bei-formplugin", new Object[0]), false);
                    refreshList();
                } else {
                    refreshList();
                }
                //弹出操作确认界面
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId("cas_operationconfirm");
                fsp.setCustomParam("opflag", "confirm");
                fsp.setCustomParam("thisOpnumber", thisOpnumber);
                // selectedSize counts the selection after claimed rows were removed.
                // alreadyEntered counts the details confirmed without a match result.
                fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                if (remainDetailIds != null && remainDetailIds.size() > 0)
                    fsp.setCustomParam("alreadyEntered", remainDetailIds.size() + "");
                else
                    fsp.setCustomParam("alreadyEntered", "0");

                CloseCallBack callBack = new CloseCallBack(this, "confirm");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
    }

    private void cancelMatch() {
        this.refresh();
        this.getView().showSuccessNotification(ResManager.loadKDString("取消匹配成功。",
                "RecWorkbenchList_16", "tmc-bei-formplugin", new Object[0]));
    }

    protected void refresh() {
        this.getView().invokeOperation("refresh");
    }

    /**
     * Runs auto-match for the unclaimed selected details and shows the results for confirmation.
     * It enters nothing itself.
     */
    private void matchEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            //只有“待入账”状态的交易明细才能进行入账操作。
            this.getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。",
                    "RecWorkbenchList_17", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        //待入账且已通知认领，提示：选择的所有数据都已进行通知认领，请取消通知认领后再执行操作
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelrec", "id,claimnoticebillno", new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    // Claimed details are dropped silently here, with no error entry. A message is
                    // shown only when nothing remains.
                    selectedRows.removeIf(row1 -> row1.getPrimaryKeyValue().equals(transDetail.get("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。","RecWorkbenchList_41", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        Object[] selectedPks = new Object[selectedRows.size()];
        for (int i = 0; i < selectedRows.size(); i++) {
            ListSelectedRow row = selectedRows.get(i);
            selectedPks[i] = row.getPrimaryKeyValue();
        }
        //判断智能匹配是否有匹配结果
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows,
                Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP), thisOpnumber);
        if (!isHasMatch) {//若无匹配规则生成操作记录
            this.getView().showTipNotification(ResManager.loadKDString("无自动匹配结果。" +
                            "可能是未配置自动匹配规则，或根据规则未匹配到业务单据。",
                    "RecWorkbenchList_18", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        //有匹配规则显示操作记录     生成结果单    确认
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Enters selected details by rule: directly when no match result exists, otherwise after
     * showing the matched results for confirmation.
     */
    private void ruleEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            //只有“待入账”状态的交易明细才能进行入账操作。
            this.getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。",
                    "RecWorkbenchList_19", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        // 校验 已进行通知认领操作并且未取消认领，提示”该交易明细已进行通知认领，请取消通知认领再入账。
        Boolean errorFlag = Boolean.FALSE;
        OperationResult result = new OperationResult();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        result.setBillCount(selectedPks.length);
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedPks, EntityMetadataCache.getDataEntityType("bei_intelrec"));
        if (transDetails != null && transDetails.length > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。",
                            "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                    errorFlag = Boolean.TRUE;
                }
            }
        }

        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知认领后再执行操作。","RecWorkbenchList_41", "tmc-bei-formplugin", new Object[0]));
            return;
        }

        // Keys are read again so the claimed rows removed above are neither matched nor executed.
        selectedPks = selectedRows.getPrimaryKeyValues();
        //判断智能匹配是否有匹配结果
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows,
                Arrays.asList(MatchBizTypeEnum.REC, MatchBizTypeEnum.TRANSUP), thisOpnumber);

        if (!isHasMatch) {//若无匹配规则
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf)
                    .collect(Collectors.toList());
            // Each id is locked under "dorule_mutex". Ids that could not be locked are reported
            // through errors and left out of requestIds, so only locked ids are executed.
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelrec", "dorule_mutex");
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
            try {
                if (!errors.isEmpty()) {
                    errorFlag = true;
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                // A true return from execute is treated as "there were errors", so errorFlag is
                // set.
                if (WorkBenchServiceFactory.getWorkBenchService().execute(requestIds.toArray(), "bei_intelrec", result, OperateOption.create(), "", "rule")) {
                    errorFlag = true;
                }
            } finally {
                // Locks are released in finally, so they are freed even when execute throws. The
                // size check skips the call when nothing was locked.
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelrec", "dorule_mutex");
                }
            }
            if (errorFlag) {
                showOperationResultMulti(result, ResManager.loadKDString("入账",
                        "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), false);

                // The list is refreshed only when not every bill failed. 3 bills with 3 errors
                // leave the list as it is; 3 bills with 1 error refresh it.
                if (result.getBillCount() != result.getAllErrorInfo().size()) {
                    this.refreshList();
                }
            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("规则入账成功。",
                        "RecWorkbenchList_20", "tmc-bei-formplugin", new Object[0]));
                this.refreshList();
            }
        } else {
            //查询已生成的自动匹配结果单
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
            Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.length);
            Set<Object> remainDetailIds = new HashSet<>();
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                //匹配已生成操作记录 并成功关联的交易明细id
                successDetailIds.add(billid);
            }

            //获取剩余进行入账操作的交易明细id
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }
            FormShowParameter fsp = new FormShowParameter();
            // Only details without a match result are executed by rule here. Matched ones wait in
            // the confirmation form.
            if (remainDetailIds.size() > 0 && WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, OperateOption.create(), "", "rule")) {
                errorFlag = true;
            }
            if (errorFlag) {
                // The count is reset to the full selection after claimed rows were removed, so the
                // dialog totals match what the user picked.
                result.setBillCount(selectedPks.length);
                showOperationResultMulti(result, ResManager.loadKDString("入账",
                        "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), true);
                if (result.getBillCount() != result.getAllErrorInfo().size()) {
                    this.refreshList();
                }
            }
            if (result.getSuccessPkIds().size() > 0) {
                refreshList();
            }
            //弹出入账确认界面
            fsp.setFormId("cas_enterconfirm");
            // opflag tells the confirmation form which entry path produced the results.
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * Only "recered" and "cancelrecered" change state. Any other name just saves the details as
     * given.
     */
    private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {
        if ("recered".equals(opName)) {//入账
            for (DynamicObject transdetail : transdetails) {
                // Only Pending details change. Others are left as they are but are still saved
                // below.
                if (ReceredtypeEnum.Pending.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                    transdetail.set("receredway", ReceredWayEnum.CONFIRM.getValue());
                    // rulename is cleared because the detail is now entered by confirmation.
                    transdetail.set("rulename", null);
                }
            }
        } else if ("cancelrecered".equals(opName)) {// 取消入账
            for (DynamicObject transdetail : transdetails) {
                // Only accounted details go back to Pending and lose their entry way.
                if (ReceredtypeEnum.ACCOUNTED.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    transdetail.set("receredway", null);
                }
            }
            //重新执行交易明细的规则匹配
            RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(Arrays.stream(transdetails).collect(Collectors.toList()));
        }
        // 开启新事务
        try (TXHandle tx = TX.requiresNew()) {
            BusinessDataServiceHelper.save(type, transdetails);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();
        // Timing steps are recorded through the callback and printed as a summary at the end.
        StopWatchWithSummary watch = StopWatchWithSummary.createUnstarted();
        watch.start(ResManager.loadKDString("closedCallBack - 665", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
        if (StringUtils.equals(actionId, "cas_recbizinfo")) {
            watch.nextStep(ResManager.loadKDString("手工入账 - 669", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            HashMap<String, Object> returnData = (HashMap<String, Object>) args.getReturnData();
            if (!BeiHelper.isEmpty(returnData)) {

                OperationResult result = new OperationResult();
                BillList list = this.getControl("billlistap");
                ListSelectedRowCollection selectedRows = list.getSelectedRows();
                result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                watch.nextStep(ResManager.loadKDString("全量查询选中列表数据 -676 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                watch.nextStep(ResManager.loadKDString("通知认领判断 -679 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                if (transDetails != null && transDetails.length > 0) {
                    for (DynamicObject transDetail : transDetails) {
                        if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。",
                                    "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                        }
                    }
                }


                Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                OperateOption operateOption = OperateOption.create();
                String returnDataStr = SerializationUtils.toJsonString(returnData);
                // The form's return data is passed to the workbench service as JSON through this
                // option variable.
                operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
                String thisOpnumber = DB.genGlobalLongId() + "";
                watch.nextStep(ResManager.loadKDString("智能匹配操作结束 -701 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                String handleBill = (String) returnData.get("handleBill");
                boolean isHasMatch = true;
                // "upbill" restricts auto-matching to TRANSUP. Any other handleBill value matches
                // against REC only.
                if (UP_BILL.equals(handleBill)) {//进行自动匹配规则
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.TRANSUP, thisOpnumber);
                } else {
                    isHasMatch = AutoMatchHelper.autoMatch(selectedRows, MatchBizTypeEnum.REC, thisOpnumber);
                }
                if (!isHasMatch) {//若无匹配规则 直接执行手工入账
                    Boolean errorFlag = Boolean.FALSE;
                    // The two counts differ only when claimed details were removed above. That
                    // makes their errors show in the result dialog.
                    if (selectedPks.length != result.getBillCount()) {
                        errorFlag = Boolean.TRUE;
                    }
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -712 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    if (WorkBenchServiceFactory.getWorkBenchService().execute(selectedPks, "bei_intelrec", result, operateOption, handleBill, "hand")) {
                        errorFlag = true;
                    }
                    if (errorFlag) {
                        showOperationResultMulti(result, ResManager.loadKDString("入账",
                                "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), false);
                        this.refreshList();
                    } else {
                        this.getView().showSuccessNotification(ResManager.loadKDString("手工入账已成功。",
                                "RecWorkbenchList_21", "tmc-bei-formplugin", new Object[0]));
                        this.refreshList();
                    }
                } else {//若有匹配规则 生成操作记录
                    //查询已生成的自动匹配结果单
                    QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
                    DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult", "id,name,entryentity,entryentity.billid", new QFilter[]{numberFilter});
                    Set<Object> remainDetailIds = new HashSet<>();
                    Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);
                    for (DynamicObject automatchresultsave : automatchresultsaves) {
                        DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                        Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                        //匹配已生成操作记录 并成功关联的交易明细id
                        successDetailIds.add(billid);
                    }

                    //获取剩余进行入账操作的交易明细id
                    for (Object object : selectedPks) {
                        if (!successDetailIds.contains(object)) {
                            remainDetailIds.add(object);
                        }
                    }

                    FormShowParameter fsp = new FormShowParameter();
                    Boolean errorFlag = Boolean.FALSE;
                    watch.nextStep(ResManager.loadKDString("手工入账下推并保存 -757 ", "CompareUnitResultCalcModel_1", "tmc-fbp-common", new Object[0]));
                    // Only details without a match result are entered by hand here. Matched ones
                    // are shown in the confirmation form.
                    if (remainDetailIds.size() > 0 && WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelrec", result, operateOption, handleBill, "hand")) {
                        errorFlag = true;
                    }
                    if (errorFlag) {//弹框提示
                        result.setBillCount(selectedPks.length);
                        showOperationResultMulti(result, ResManager.loadKDString("入账",
                                "RecWorkbenchList_37", "tmc-bei-formplugin", new Object[0]), true);
                    }
                    this.refreshList();
                    //弹出入账确认界面
                    fsp.setFormId("cas_enterconfirm");
                    fsp.setCustomParam("opflag", "hand");
                    // The serialized business info is passed on together with the results of this
                    // run.
                    fsp.setCustomParam("handparam", returnDataStr);
                    fsp.setCustomParam("thisOpnumber", thisOpnumber);
                    fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                    fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
                    fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
                    CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
            }
        }
        if (StringUtils.equals(actionId, "cas_recbizinfomerge")) {
            Map<String, Object> returnDataMapmerge = (HashMap<String, Object>) args.getReturnData();
            if (BeiHelper.isEmpty(returnDataMapmerge)) {
                return;
            }
            BillList listmerge = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = listmerge.getSelectedRows();
            OperationResult result = new OperationResult();
            watch.nextStep(ResManager.loadKDString("通知认领校验 - 800", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // A failure while checking claims is only logged. Merging continues with whatever the
            // selection then holds.
            try {
                result.setBillCount(selectedRows.getPrimaryKeyValues().length);
                DynamicObject[] transDetails = BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                if (transDetails != null && transDetails.length > 0) {
                    for (DynamicObject transDetail : transDetails) {
                        if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                            result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(), String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。",
                                    "RecWorkbenchList_38", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno"))));
                            selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                        }
                    }
                }
            } catch (Exception e) {
                LOGGER.info(e.getMessage());
            }
            watch.nextStep(ResManager.loadKDString("合并入账1 - 820", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object[] selectedPksmerge = selectedRows.getPrimaryKeyValues();
            OperateOption operateOptionmerge = OperateOption.create();
            String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
            operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);

            Boolean errorFlag = Boolean.FALSE;
            Object[] selectedPks = selectedRows.getPrimaryKeyValues();
            // As in the hand path, a selection shorter than the bill count means claimed details
            // were removed and reported.
            if (selectedPks.length != result.getBillCount()) {
                errorFlag = Boolean.TRUE;
            }
            // The group-by fields come from the conversion rule with this fixed id. If the rule or
            // its group-by policy is absent, the details go into one merge call.
            ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1216457805070901248");
            HashMap<Object, List<Long>> groupMap = new HashMap<>();
            if (BeiHelper.isNotEmpty(convertRuleElement) && BeiHelper.isNotEmpty(convertRuleElement.getGroupByPolicy())) {
                String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();
                if (BeiHelper.isNotEmpty(groupByField) && !"".equals(groupByField)) {
                    DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelrec", "id," + groupByField, new QFilter[]{
                            new QFilter("id", "in", selectedPksmerge)
                    });
                    // The key joins the field values with the character U+0001 between them, so
                    // values ("12","3") and ("1","23") fall into different groups. An empty or null
                    // value adds nothing to the key.
                    String[] groupByFields = groupByField.split(",");
                    for (DynamicObject detail : details) {
                        // 拼接分组字段值作为分组键
                        StringBuilder groupKey = null;
                        for (String fieldName : groupByFields) {
                            Object fieldValue = detail.get(fieldName);
                            if (groupKey == null) {
                                groupKey = new StringBuilder(BeiHelper.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            } else {
                                groupKey.append('\u0001').append(BeiHelper.isEmpty(fieldValue) ? "" : fieldValue.toString());
                            }
                        }
                        if (groupKey != null) {
                            List<Long> groupList = groupMap.get(groupKey.toString());
                            if (BeiHelper.isEmpty(groupList)) {
                                groupList = new ArrayList<>();
                            }
                            groupList.add((Long) detail.getPkValue());
                            groupMap.put(groupKey.toString(), groupList);
                        }
                    }

                } else {
                    // With no group-by field, every remaining selected detail goes into one group
                    // under key "only", so a single merge call covers them all. The keys must be
                    // Long here or the cast fails.
                    List<Long> collect = Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList());
                    groupMap.put("only", collect);
                }
            } else {
                // Without the rule or its group policy every selected detail goes into one call
                // too, and a failed push is reported below.
                groupMap.put("only", Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList()));
            }
            watch.nextStep(ResManager.loadKDString("合并入账2 - 820", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            // Each group is merged in its own call. An exception in one group is recorded as an
            // error and the loop goes on with the next group.
            for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {
                try {
                    //合并入账操作
                    LOGGER.info("收款入账中心传入参数", returnDataStrmerge);
                    OperationResult pushandsavemerge = OperateServiceHelper.execOperate("pushandsavemerge", "bei_intelrec", objectListEntry.getValue().toArray(), operateOptionmerge);
                    result.setSuccess(true);
                    List<Object> successPkIds = result.getSuccessPkIds();
                    // This group's successes are added to the running list, so the result covers
                    // all groups.
                    if (result.getSuccessPkIds() != null) {
                        successPkIds.addAll(pushandsavemerge.getSuccessPkIds());
                    }
                    result.setSuccessPkIds(successPkIds);
                } catch (Exception ee) {
                    errorFlag = true;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    String message = ee.getMessage();
                    // A failure whose message contains this text is shown with the localized "no
                    // conversion rule enabled" text instead of the raw message.
                    if (BeiHelper.isNotEmpty(message) && message.contains("无匹配规则")) {
                        operateErrorInfo.setMessage(ResManager.loadKDString("系统尚未启用任何合并下推付款单的业务流转换规则，无法进行合并入账，请确认后再操作。","PassivePayWorkbenchList_32", "tmc-bei-formplugin", new Object[0]));
                    } else {
                        operateErrorInfo.setMessage(ee.getMessage());
                    }
                    result.addErrorInfo(operateErrorInfo);
                }
            }
            if (errorFlag) {
                showOperationResultMulti(result, ResManager.loadKDString("入账",
                        "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]), false);

            } else {
                this.getView().showSuccessNotification(ResManager.loadKDString("手工合并入账成功。",
                        "PassivePayWorkbenchList_33", "tmc-bei-formplugin", new Object[0]));
            }
            this.refreshList();
        }

        // The branches below dispatch on the remaining callback ids, and each reads different keys
        // from the returned map.
        if (StringUtils.equals(actionId, "cas_enterconfirm")) {
            watch.nextStep(ResManager.loadKDString("入账确认 - 904", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object returnData = args.getReturnData();
            if (!BeiHelper.isEmpty(returnData)) {
                Object successPkIds = ((HashMap<String, Object>) returnData).get("successPkIds");
                if (!BeiHelper.isEmpty(successPkIds))
                    this.getView().showSuccessNotification(ResManager.loadKDString("入账成功。已对剩余记录生成收款单。",
                            "RecWorkbenchList_22", "tmc-bei-formplugin", new Object[0]), 4000);
                Object operateResult = ((HashMap<String, Object>) returnData).get("operateResultMap");
                if (!BeiHelper.isEmpty(operateResult)) {
                    //提示提示框title：共N张单据，已成功入账N张，入账失败N张。
                    Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // The returned counts must be Integer values. Failures are totalCount minus
                    // successCount, e.g. 8 and 5 give 3.
                    int totalCount = (int) operateResultMap.get("totalCount");
                    int successCount = (int) operateResultMap.get("successCount");
                    String title = String.format(ResManager.loadKDString("共%1$s张单据，已成功入账%2$s张，入账失败%3$s张。",
                            "RecWorkbenchList_23", "tmc-bei-formplugin", new Object[0]), totalCount, successCount, totalCount - successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    this.getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);

                }
            }
        } else if (StringUtils.equals(actionId, "confirm")) {
            watch.nextStep(ResManager.loadKDString("操作确认 - 932", "CompareUnitResultCalcModel_0", "tmc-fbp-common", new Object[0]));
            Object returnData = args.getReturnData();
            if (!BeiHelper.isEmpty(returnData)) {
                Object successPkIds = ((HashMap<String, Object>) returnData).get("successPkIds");
                if (!BeiHelper.isEmpty(successPkIds))
                    this.getView().showSuccessNotification(ResManager.loadKDString("入账成功。已确认剩余记录已入账。",
                            "RecWorkbenchList_24", "tmc-bei-formplugin", new Object[0]), 3000);
            }
        }else if (StringUtils.equals(actionId, "reccallback")){
            Object returnDatalink = args.getReturnData();
            if (!BeiHelper.isEmpty(returnDatalink)) {
                Object confirmSuccessPkIds = ((HashMap<String, Object>) returnDatalink).get("flag");
                if (!BeiHelper.isEmpty(confirmSuccessPkIds)){
                    this.getView().showSuccessNotification(ResManager.loadKDString("手工关联入账成功!", "PassivePayWorkbenchPlugin_17", "tmc-bei-formplugin", new Object[0]), 4000);
                }
            }
        }

        // The list is refreshed after every callback, including ones already refreshed above.
        this.refreshList();
        watch.stop();
        watch.printSummary();
    }

    /**
     * 展示操作结果
     *
     * @param operationResult 操作结果
     * @param operateName     操作名称
     * @param isHasMatch      是否存在匹配规则
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {
        // Messages are taken from both errors and validation infos, while the error count below
        // uses errors only.
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();

        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        HashMap<Object, Object> pkNumbers = new HashMap<>(16);
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()){
                pkNumbers.putAll(operationResult.getBillNos());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The full result, including complex properties, is serialized into the page cache under
        // "operationresult" before the result form opens.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);


        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = operationResult.getAllErrorInfo().size();
        //共%1$s张单据，成功%2$s张，失败%3$s张。
        String title = "";
        // Without match results, every non-success counts as failed: 10 bills with 6 successes
        // show 4 failed. With match results, failures come from the error list and the rest await
        // confirmation: 10 bills, 6 successes and 3 errors leave 1 awaiting confirmation.
        if (!isHasMatch){
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "RecWorkbenchList_25", "tmc-bei-formplugin", new Object[0]), operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount);
        }else {
            //共%1$s张单据，成功%2$s张，失败%3$s张，待入账确认%4$s张。
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待入账确认%4$s张。", "RecWorkbenchList_26", "tmc-bei-formplugin", new Object[0]), totalCount, successCount, errorCount, totalCount - successCount - errorCount);
        }
        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int count = 0;
        int len = errorInfos.size();
        // Only the first five error messages are rendered. hasMore below tells the result form
        // that more exist.
        for (int i = 0; i < 5 && i < len; ++i) {
            String lowerCaseBuf = (errorInfos.get(i)).getMessage().toLowerCase();
            //本次入账成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并入账的交易明细数量。
            if (count == 0 && (lowerCaseBuf.contains("data too long for column 'fbankcheckflag'") || lowerCaseBuf.contains("value too long for"))) {
                buf.append(String.format(ResManager.loadKDString("本次入账成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并入账的交易明细数量。",
                        "RecWorkbenchList_45", "tmc-bei-formplugin", new Object[0]), successCount, operationResult.getBillCount() - successCount)).append("<br/>");
                count++;
            } else {
                if (!lowerCaseBuf.contains("data too long for column 'fbankcheckflag'")) {
                    buf.append((errorInfos.get(i)).getMessage()).append("<br/>");
                }
            }
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    /**
     * Builds an error-level entry bound to the given key with the given message.
     */
    public OperateErrorInfo getOperateErrorInfo(Object pk, String meg) {
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }
}
