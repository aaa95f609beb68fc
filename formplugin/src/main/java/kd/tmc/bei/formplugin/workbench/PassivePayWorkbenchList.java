package kd.tmc.bei.formplugin.workbench;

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
import kd.bos.form.container.Tab;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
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
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.opservice.helper.RecPayRuleHelper;
import kd.tmc.bei.business.service.factory.WorkBenchServiceFactory;
import kd.tmc.bei.common.constants.BillTypeConstants;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.TabRecordStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.enums.MatchBizTypeEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * List plugin for the passive payment workbench. It switches between pending and accounted records
 * by tab and drives automatic, rule-based, manual and merged entry of transaction details through
 * modal forms and their close callbacks.
 */
public class PassivePayWorkbenchList extends AbstractListPlugin {

    private static Log logger = LogFactory.getLog(PassivePayWorkbenchList.class);

    /**
     * Value of handleBill returned by cas_paybizinfo that limits manual matching to TRANSDOWN.
     */
    private static final String DOWN_BILL = "downbill";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.tabChange();
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The tab key is written to the page cache by the tab listener in tabChange. Before any
        // tab has been clicked, or for any key other than "alrecord", the list shows Pending
        // records, so "norecord" and an empty cache give the same filter.
        String tabKey = this.getPageCache().get("tabKey");
        QFilter receredQf = "alrecord".equals(tabKey)
                ? new QFilter("receredtype", "=", ReceredtypeEnum.ACCOUNTED.getValue())
                : new QFilter("receredtype", "=", ReceredtypeEnum.Pending.getValue());
        e.getQFilters().add(receredQf);
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // A click on either bill-number column is taken over here. The order is: the clicked entry
        // row's bill, then the header bill number, then the payment bill found by BOTP, and last a
        // trackdown operation.
        if ("recedbillnumber".equals(fieldName) || "e_recedbillnumber".equals(fieldName)) {
            args.setCancel(true);
            BillList billList = getControl("billlistap");
            ListSelectedRow selectedRow = billList.getCurrentSelectedRowInfo();
            if (selectedRow == null || selectedRow.getPrimaryKeyValue() == null) {
                this.getView().showErrorNotification(
                        ResManager.loadKDString("请选择要执行的数据。", "PassivePayWorkbenchList_31", "tmc-bei-formplugin",
                                new Object[0]));
                return;
            }
            DynamicObject detailData = BusinessDataServiceHelper.loadSingle(selectedRow.getPrimaryKeyValue(),"bei_intelpay");
            DynamicObject recedbill = detailData.getDynamicObjectCollection("recedbillentry")
                    .stream()
                    .filter(o -> selectedRow.getEntryPrimaryKeyValue().equals(o.getPkValue()))
                    .findFirst()
                    .orElse(null);
            if (recedbill != null) {
                // A payment bill whose type is PAYBILL_SYN opens in the cas_paybill_synonym form
                // instead of cas_paybill.
                if ("cas_paybill".equals(recedbill.getString("e_recedbilltype"))) {
                    DynamicObject bizBill = BusinessDataServiceHelper.loadSingle("cas_paybill",
                            "id,billtype", new QFilter("billno", "=",
                                    recedbill.getString("e_recedbillnumber")).toArray());
                    if (bizBill != null) {
                        DynamicObject billtype = bizBill.getDynamicObject("billtype");
                        if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
                            viewBill("cas_paybill_synonym", recedbill.getLong("e_recedbillid"));
                            return;
                        }
                    }
                }
                viewBill(recedbill.getString("e_recedbilltype"), recedbill.getLong("e_recedbillid"));
                return;
            }
            String billNumber = detailData.getString("recedbillnumber");
            if (billNumber != null && billNumber.trim().length() > 0) {
                DynamicObject bizBill = BusinessDataServiceHelper.loadSingle("cas_paybill",
                        "id,billtype", new QFilter("billno", "=", billNumber).toArray());
                if (bizBill != null) {
                    DynamicObject billtype = bizBill.getDynamicObject("billtype");
                    if (billtype != null && BillTypeConstants.PAYBILL_SYN.equals(billtype.getPkValue())) {
                        viewBill("cas_paybill_synonym", bizBill.getPkValue());
                        return;
                    }
                }
            } else {
                // With no stored bill number, the payment bill is looked for through the BOTP link
                // from bei_transdetail_cas.
                DynamicObject payBill = TmcBotpHelper.getTargetBill("bei_transdetail_cas", detailData.getPkValue(), "cas_paybill");
                if (payBill != null) {
                    viewBill("cas_paybill", payBill.getPkValue());
                    return;
                }
            }
            OperateOption option = OperateOption.create();
            // The trackdown fallback runs with botp_track_edit_status set to "true".
            option.setVariableValue("botp_track_edit_status", "true");
            getView().invokeOperation("trackdown", option);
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
        getView().showForm(showParameter);
    }

    private void tabChange() {
        Tab tab = this.getControl("recordstatustab");
        tab.addTabSelectListener(tabSelectEvent -> {
            String tabKey = tabSelectEvent.getTabKey();
            if ("norecord".equals(tabKey)) {
                // recordbotn on the model mirrors the tab. The entry actions (dorule, automatch,
                // recered, dohand) read it to refuse rows on the ALRECORD tab.
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.NORECORD.getValue());
            }
            if ("alrecord".equals(tabKey)) {
                this.getModel().setValue("recordbotn", TabRecordStatusEnum.ALRECORD.getValue());
            }
            // The key has to be cached before the refresh below, because the refresh runs
            // setFilter, which reads this key to choose between Pending and ACCOUNTED rows.
            this.getPageCache().put("tabKey", tabSelectEvent.getTabKey());
            this.getView().invokeOperation("refresh");
        });
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // Every operation started from this list gets the option batchop_batchsize set to "0"
        // before it runs, whatever its key. The export check below only adds a cancel on top of
        // that.
        operate.getOption().setVariableValue("batchop_batchsize", String.valueOf(0));
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        // Exporting selected fields needs at least one selected row. Other operations may run with
        // no selection.
        if ("exportlistbyselectfields".equals(operate.getOperateKey()) && selectedRows.size() < 1) {
            getView().showTipNotification(
                    ResManager.loadKDString("请选择要执行的数据。", "RecWorkbenchList_14", "tmc-bei-formplugin",
                            new Object[0]));
            args.setCancel(true);
            return;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        BillList list = getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        if (operationResult != null && operationResult.isSuccess()) {
            // A fresh global id is made for each successful operation. AutoMatchHelper.autoMatch
            // gets it, and the cas_autocalresult rows are later looked up with "number" equal to
            // it. Each run therefore sees only its own match results.
            String thisOpnumber = DB.genGlobalLongId() + "";
            switch (operateKey) {
                // 判断该交易明细是否已发送过通知认领
                case "dorule":
                    this.ruleEntry(selectedRows, thisOpnumber);
                    break;
                case "dohand":
                case "handmerge":
                    // 如果为空则什么都不做
                    if (selectedRows.isEmpty()) {
                        return;
                    }
                    Object[] selectedPks = selectedRows.getPrimaryKeyValues();
                    QFilter qFilter = new QFilter("id", "in", selectedPks);
                    DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno", qFilter.toArray());
                    // 判断是否已进行通知认领
                    if (transDetails != null && transDetails.size() > 0) {
                        // The first detail that already has a claim notice stops the whole hand
                        // entry, and only that detail's number is reported.
                        for (DynamicObject transDetail : transDetails) {
                            if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                                this.getView().showTipNotification(String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。", "PassivePayWorkbenchList_34", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno")));
                                // 如果存在已通知认领的数据则直接停止
                                return;
                            }
                        }
                    }
                    // 只有【待入账】的交易明细，可以再次入账
                    Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
                    if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
                        this.getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchList_2", "tmc-bei-formplugin", new Object[0]));
                        return;
                    }
                    // Both operations open the same cas_paybizinfo form. The callback id alone
                    // decides whether closedCallBack runs handMatch or handMergeMatch.
                    String closeCallBackId = "dohand".equals(operateKey) ? "cas_paybizinfo" : "cas_paybizinfomerge";
                    showForm("cas_paybizinfo", closeCallBackId);
                    break;
                case "automatch":
                    this.matchEntry(selectedRows, thisOpnumber);
                    break;
                case "cancelmatch":
                    this.cancelMatch();
                    break;
                case "matchrulesetting":
                    ListShowParameter showPara = new ListShowParameter();
                    showPara.setBillFormId("cas_smartmatch");
                    showPara.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showPara);
                    break;
                case "rulesetting":
                    ListShowParameter showParaRule = new ListShowParameter();
                    showParaRule.setBillFormId("cas_recpayrule");
                    showParaRule.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    getView().showForm(showParaRule);
                    break;
                case "recered":
                    this.confirmEnter(selectedRows, thisOpnumber);
                    break;
                case "cancelrecered":
                    this.refreshList();
                    getView().showSuccessNotification(
                            ResManager.loadKDString("取消入账成功。", "PassivePayWorkbenchList_6", "tmc-bei-formplugin", new Object[0]));
                    break;
            }
        } else {
            // On a failed result, only these operations refresh the list. Other failed operations
            // leave it as it is.
            switch (operateKey) {
                case "cancelmatch":
                case "dorule":
                case "handmerge":
                case "cancelrecered":
                    this.refresh();
                    break;
            }

        }

    }

    private void refreshList() {
        getView().invokeOperation("refresh");
    }

    /**
     * 交易明细确认入账
     *
     * @param selectedRows
     * @param thisOpnumber
     */
    private void confirmEnter(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchList_2", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        Boolean errorFlag = Boolean.FALSE;
        OperationResult result = new OperationResult();
        // The bill count is taken before any row is removed, so it covers everything the user
        // selected.
        result.setBillCount(selectedRows.getPrimaryKeyValues().length);
        DynamicObjectCollection details = QueryServiceHelper.query(
                "bei_transdetail_cas",
                "id,billno,claimnoticebillno,company.id,accountbank.id,currency.id,debitamount",
                new QFilter[]{new QFilter("id", "in", selectedPks)});
        // 判断是否已进行通知认领
        if (!details.isEmpty()) {
            for (DynamicObject transDetail : details) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getPkValue(),
                            String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。", "RecWorkbenchList_38", "tmc-bei-formplugin",
                                    new Object[0]), transDetail.getString("billno"))));
                    // A detail with a claim notice is reported as an error and removed from the
                    // selection. errorFlag makes the final result show the dialog instead of a
                    // plain success toast.
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getPkValue()));
                    errorFlag = Boolean.TRUE;
                }
            }
        }
        selectedPks = selectedRows.getPrimaryKeyValues();
        // One Boolean is collected per distinct cs115 value across the selected companies.
        // Example: three rows from two companies, one with the parameter on and one off, give
        // {true, false}, size 2, and the whole confirmation is refused. Size 1 means every row
        // agrees.
        Set<Boolean> isEnable = details.stream().map(o -> {
            long company = o.getLong("company.id");
            return SystemParameterHelper.getParameterBoolean(company, "cs115");
        }).collect(Collectors.toSet());

        Set<Object> accountbank = new HashSet<>();
        Set<Object> currency = new HashSet<>();

        // 所选数据的手工关联参数须全部开启或全部未开启，集合只有1个数据
        if (isEnable.size() != 1) {
            result.addErrorInfo(getOperateErrorInfo(details.get(0).getPkValue(),
                    ResManager.loadKDString("所选数据组织不一致,且部分开启手工关联业务单据,部分未开启手工关联,请检查", "PassivePayWorkbenchPlugin_18", "tmc-bei-formplugin", new Object[0])));
            BeiHelper.showOperationResultMulti(result,
                    ResManager.loadKDString("确认已入账", "RecWorkbenchList_39", "tmc-bei-formplugin", new Object[0]), this.getView());
        } else {
            if (isEnable.contains(Boolean.TRUE)) {
                // 启用了cs115手工关联的参数
                if (!details.isEmpty()) {

                    // 只能手工关联同一银行账户和同一币别的
                    accountbank = details.stream().map(o -> o.getLong("accountbank.id")).collect(Collectors.toSet());
                    currency = details.stream().map(o -> o.getLong("currency.id")).collect(Collectors.toSet());
                    if (accountbank.size() != 1 || currency.size() != 1) {
                        result.addErrorInfo(getOperateErrorInfo(details.get(0).getPkValue(),
                                ResManager.loadKDString("所选交易明细的银行账户或币别不一致，请重新选择。", "PassivePayWorkbenchPlugin_2", "tmc-bei-formplugin", new Object[0])));
                        errorFlag = Boolean.TRUE;
                    }
                }
                // 存在校验失败的数据时展示结果
                if (errorFlag) {
                    BeiHelper.showOperationResultMulti(result,
                            ResManager.loadKDString("确认已入账", "RecWorkbenchList_39", "tmc-bei-formplugin", new Object[0]), this.getView());
                } else {
                    // The reduce starts from ZERO, so the sum is the plain total of debitamount.
                    // Example: 100.00 and 250.50 give 350.50, which is passed as totalamount to
                    // the selection form.
                    BigDecimal totalamount = details.stream().map(o -> o.getBigDecimal("debitamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("cas_handselectbill");
                    fsp.setCustomParam("type", "pay");
                    fsp.setCustomParam("selectId", selectedPks);
                    // The sets were checked to hold exactly one element, so the first element from
                    // each iterator is the shared account or currency.
                    Iterator<Object> accountbankIt = accountbank.iterator();
                    if (accountbankIt.hasNext()) {
                        fsp.setCustomParam("accountbank", accountbankIt.next());
                    }
                    fsp.setCustomParam("orgId", details.get(0).getLong("company.id"));
                    Iterator<Object> currencyIt = currency.iterator();
                    if (currencyIt.hasNext()) {
                        fsp.setCustomParam("currency", currencyIt.next());
                    }
                    fsp.setCustomParam("totalamount", totalamount);
                    CloseCallBack callBack = new CloseCallBack(this, "paycallback");
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
            } else {

                List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(4);
                bizTypeList.add(MatchBizTypeEnum.PAY);
                bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
                bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
                bizTypeList.add(MatchBizTypeEnum.TRANSHANDLE);
                boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber);
                // When nothing matched, every selected detail is marked accounted directly through
                // receredOp, with no confirmation form.
                if (!isHasMatch) {
                    DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                    DynamicObject[] transbills = BusinessDataServiceHelper.load(selectedPks, type);
                    this.receredOp("recered", transbills, type);
                    result.setSuccess(true);
                    result.setSuccessPkIds(Arrays.asList(selectedPks));
                    if (errorFlag) {
                        this.showOperationResultMulti(result, ResManager.loadKDString("确认已入账", "PassivePayWorkbenchList_28", "tmc-bei-formplugin", new Object[0]), false);
                    } else {
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("确认已入账成功。", "PassivePayWorkbenchList_7", "tmc-bei-formplugin", new Object[0]));
                    }
                    this.refreshList();

                } else {
                    // Detail ids that autoMatch saved under thisOpnumber are taken as matched.
                    // Every other selected id counts as remaining and is marked accounted here.
                    // Example: selected {1, 2, 3}, matched {2}. Then 1 and 3 are recered now, and
                    // alreadyEntered is "2".
                    QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
                    DynamicObjectCollection automatchresultsaves = QueryServiceHelper.query("cas_autocalresult", "id,name,entryentity.billid", numberFilter.toArray());
                    Set<Object> remainDetailIds = new HashSet<>();
                    Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.size());
                    for (DynamicObject automatchresultsave : automatchresultsaves) {
                        Long billid = Long.valueOf(automatchresultsave.getString("entryentity.billid"));
                        successDetailIds.add(billid);
                    }
                    for (Object object : selectedPks) {
                        if (!successDetailIds.contains(object)) {
                            remainDetailIds.add(object);
                        }
                    }
                    if (!BeiHelper.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bei_transdetail_cas");
                        DynamicObject[] transbills = BusinessDataServiceHelper.load(remainDetailIds.toArray(), type);
                        this.receredOp("recered", transbills, type);
                    }
                    result.setSuccess(true);
                    result.setSuccessPkIds(Arrays.asList(selectedPks));
                    if (errorFlag) {
                        this.showOperationResultMulti(result, ResManager.loadKDString("确认已入账", "PassivePayWorkbenchList_28", "tmc-bei-formplugin", new Object[0]), false);
                        this.refreshList();
                    } else {
                        this.refreshList();
                    }
                    FormShowParameter fsp = new FormShowParameter();
                    fsp.setFormId("cas_operationconfirm");
                    fsp.setCustomParam("opflag", "confirm");
                    fsp.setCustomParam("thisOpnumber", thisOpnumber);
                    fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                    fsp.setCustomParam("type", "pay");
                    // alreadyEntered is the number of remaining details recered above, sent as a
                    // string. "0" is sent when none remained.
                    String alreadyentered = !BeiHelper.isEmpty(remainDetailIds) ? remainDetailIds.size() + "" : "0";
                    fsp.setCustomParam("alreadyEntered", alreadyentered);
                    CloseCallBack callBack = new CloseCallBack(this, "confirm");
                    fsp.setCloseCallBack(callBack);
                    fsp.getOpenStyle().setShowType(ShowType.Modal);
                    this.getView().showForm(fsp);
                }
                // This refresh runs after both the matched and the unmatched branch.
                this.refresh();
            }
        }
    }

    /**
     * Clears the selection before the refresh, so the rows whose match was just cancelled are no
     * longer selected.
     */
    private void cancelMatch() {
        BillList list = this.getControl("billlistap");
        list.clearSelection();
        this.refresh();
        this.getView().showSuccessNotification(
                ResManager.loadKDString("取消匹配成功。", "PassivePayWorkbenchList_10", "tmc-bei-formplugin", new Object[0]));
    }

    /**
     * Auto-match only. It stops at the first detail with a claim notice and opens
     * cas_automatchresult when at least one match was saved.
     */
    private void matchEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchList_2",
                            "tmc-bei-formplugin", new Object[0]));
            return;
        }
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        QFilter qFilter = new QFilter("id", "in", selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno", qFilter.toArray());
        // 判断是否已进行通知认领
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("已进行通知认领，请取消通知认领后再执行操作。", "PassivePayWorkbenchList_36", "tmc-bei-formplugin", new Object[0]), transDetail.getString("billno")));
                    return;
                }
            }
        }
        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(4);
        bizTypeList.add(MatchBizTypeEnum.PAY);
        bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
        bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
        bizTypeList.add(MatchBizTypeEnum.TRANSHANDLE);
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber);
        if (!isHasMatch) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("自动匹配结果为空，可能是因为未配置自动匹配规则，或根据规则未匹配到业务单据。",
                            "PassivePayWorkbenchList_11", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("cas_automatchresult");
        fsp.setCustomParam("thisOpnumber", thisOpnumber);
        fsp.setCustomParam("selectedSize", selectedRows.size() + "");
        fsp.setCustomParam("type", "pay");
        CloseCallBack callBack = new CloseCallBack(this, "cas_automatchresult");
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /**
     * Rule-based entry. Details with a claim notice are skipped. If nothing auto-matches, the
     * selection is locked and run by rule. Otherwise only the unmatched remainder is run and
     * cas_enterconfirm is opened.
     */
    private void ruleEntry(ListSelectedRowCollection selectedRows, String thisOpnumber) {
        if (selectedRows.isEmpty()) {
            return;
        }
        Object recordbotn = this.getModel().getDataEntity().get("recordbotn");
        if (TabRecordStatusEnum.ALRECORD.getValue().equals(recordbotn)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("只有“待入账”状态的交易明细才能进行入账操作。", "PassivePayWorkbenchList_2",
                            "tmc-bei-formplugin", new Object[0]));
            return;
        }

        Boolean errorFlag = Boolean.FALSE;
        OperationResult result = new OperationResult();
        Object[] selectedPks = selectedRows.getPrimaryKeyValues();
        result.setBillCount(selectedPks.length);

        QFilter qFilter = new QFilter("id", "in", selectedPks);
        DynamicObjectCollection transDetails = QueryServiceHelper.query("bei_intelpay", "id,claimnoticebillno,billno",
                qFilter.toArray());
        // 判断是否已进行通知认领
        if (transDetails != null && transDetails.size() > 0) {
            for (DynamicObject transDetail : transDetails) {
                if (BeiHelper.isNotEmpty(transDetail.getString("claimnoticebillno"))) {
                    result.addErrorInfo(getOperateErrorInfo(transDetail.getLong("id"),
                            String.format(ResManager.loadKDString("交易明细（编号：%s）入账失败，该交易明细已进行通知认领，请取消通知认领再入账。",
                                            "PassivePayWorkbenchList_34", "tmc-bei-formplugin", new Object[0]),
                                    transDetail.getString("billno")))
                    );
                    selectedRows.removeIf(row -> row.getPrimaryKeyValue().equals(transDetail.getLong("id")));
                }
            }
        }
        if (EmptyUtil.isEmpty(selectedRows)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("选择的所有数据都已进行通知认领，请取消通知后再执行操作。",
                            "PassivePayWorkbenchList_35", "tmc-bei-formplugin", new Object[0]));
            return;
        }
        // The ids are re-read after the rows with a claim notice were removed, so the rule steps
        // below work only on rows that are still selected.
        selectedPks = selectedRows.getPrimaryKeyValues();
        // Rule entry matches against PAY, AGENTPAY and TRANSDOWN. Unlike confirmEnter and
        // matchEntry, it does not use TRANSHANDLE.
        List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(2);
        bizTypeList.add(MatchBizTypeEnum.PAY);
        bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
        bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);

        // 自动匹配交易明细
        boolean isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber);
        if (!isHasMatch) {
            // 待自动入账
            errorFlag = Boolean.FALSE;
            result = new OperationResult();
            List<OperateErrorInfo> errors = new ArrayList<>();
            List<String> idList = Arrays.stream(selectedPks).map(String::valueOf).collect(Collectors.toList());
            // 批量加锁
            Map<String, Boolean> request = MutexServiceHelper.batchRequest(idList, "bei_intelpay", "dorule_mutex");
            // 获取成功和失败的单据id
            List<String> requestIds = MutexServiceHelper.getRequestResultList(idList, errors, request);
            try {
                if (!errors.isEmpty()) {
                    errorFlag = true;
                    for (OperateErrorInfo error : errors) {
                        result.addErrorInfo(error);
                    }
                }
                // 对加锁成功的单据按规则入账
                if (WorkBenchServiceFactory.getWorkBenchService().execute(requestIds.toArray(), "bei_intelpay", result, OperateOption.create(), "", "rule")) {
                    errorFlag = true;
                }
            } finally {
                // 解锁
                if (requestIds.size() > 0) {
                    MutexServiceHelper.batchRelease(requestIds, "bei_intelpay", "dorule_mutex");
                }
            }

            if (errorFlag) {
                result.setBillCount(selectedPks.length);
                this.showOperationResultMulti(result,
                        ResManager.loadKDString("入账", "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]),
                        false);
                this.refreshList();
            } else {
                this.refreshList();
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("按规则入账成功!", "PassivePayWorkbenchList_12", "tmc-bei-formplugin",
                                new Object[0]));
            }

        } else {
            // 待自动入账
            QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
            DynamicObjectCollection automatchresultsaves = QueryServiceHelper.query("cas_autocalresult", "id,name,entryentity.billid", numberFilter.toArray());
            Set<Object> remainDetailIds = new HashSet<>();
            Set<Long> successDetailIds = new HashSet<>(automatchresultsaves.size());
            for (DynamicObject automatchresultsave : automatchresultsaves) {
                Long billid = Long.valueOf(automatchresultsave.getString("entryentity.billid"));
                successDetailIds.add(billid);
            }
            for (Object selectedPk : selectedPks) {
                if (!successDetailIds.contains(selectedPk)) {
                    remainDetailIds.add(selectedPk);
                }
            }
            FormShowParameter fsp = new FormShowParameter();
            errorFlag = Boolean.FALSE;
            result = new OperationResult();
            // Only the details left unmatched by autoMatch go through the rule service. Matched
            // ones are left to the cas_enterconfirm form.
            if ((remainDetailIds.size() > 0) && WorkBenchServiceFactory.getWorkBenchService().execute(remainDetailIds.toArray(), "bei_intelpay", result, OperateOption.create(), "", "rule")) {
                errorFlag = true;
            }

            if (errorFlag) {
                result.setBillCount(selectedPks.length);
                this.showOperationResultMulti(result,
                        ResManager.loadKDString("入账", "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]), true);
            }
            this.refreshList();
            fsp.setFormId("cas_enterconfirm");
            fsp.setCustomParam("opflag", "rule");
            fsp.setCustomParam("thisOpnumber", thisOpnumber);
            fsp.setCustomParam("selectedSize", selectedRows.size() + "");
            // successIds and failIds are counts sent as strings, taken from the result of the rule
            // run on the remaining ids.
            fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
            fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
            fsp.setCustomParam("type", "pay");
            if (!BeiHelper.isEmpty(remainDetailIds) && remainDetailIds.size() > 0) {
                fsp.setCustomParam("alreadyEntered", remainDetailIds.size() + "");
            } else {
                fsp.setCustomParam("alreadyEntered", "0");
            }
            CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
            fsp.setCloseCallBack(callBack);
            fsp.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(fsp);
        }
    }

    /**
     * 错误信息提示窗口
     *
     * @param operationResult
     * @param operateName
     */
    private void showOperationResultMulti(OperationResult operationResult, String operateName, boolean isHasMatch) {
        List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(false);
        parameters.setCustomParam("operateName", operateName);
        Map<Object, Object> pkNumbers = new HashMap<>(16);
        if (operationResult.getSuccessPkIds() != null && !operationResult.getSuccessPkIds().isEmpty()) {
            if (!operationResult.getBillNos().isEmpty()) {
                pkNumbers.putAll(operationResult.getBillNos());
            }
        }
        parameters.setCustomParam("pkNumbers", pkNumbers);
        IPageCache pageCache = this.getPageCache();
        DataEntitySerializerOption option = new DataEntitySerializerOption();
        option.setIncludeComplexProperty(true);
        // The full result, including complex properties, is serialized into the page cache under
        // "operationresult". Only counts and the first messages travel as custom parameters.
        String serialResult = DataEntitySerializer.serializerToString(operationResult, option);
        pageCache.put("operationresult", serialResult);
        // Title counts. When isHasMatch is false, the failed count is total minus success.
        // Example: 10 and 6 give 4. When it is true, rows that are neither successful nor in error
        // are shown as awaiting confirmation. Example: total 10, success 6, errors 3 leaves 1
        // awaiting.
        int totalCount = operationResult.getBillCount();
        int successCount = operationResult.getSuccessPkIds().size();
        int errorCount = operationResult.getAllErrorInfo().size();
        String title = "";
        if (!isHasMatch) {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张。", "PassivePayWorkbenchList_20", "tmc-bei-formplugin", new Object[0]),
                    operationResult.getBillCount(), successCount, operationResult.getBillCount() - successCount);
        } else {
            title = String.format(ResManager.loadKDString("共%1$s张单据，成功%2$s张，失败%3$s张，待入账确认%4$s张。", "PassivePayWorkbenchList_21", "tmc-bei-formplugin", new Object[0]),
                    totalCount, successCount, errorCount, totalCount - successCount - errorCount);
        }

        parameters.setCustomParam("title", title);
        StringBuilder buf = new StringBuilder();
        buf.append("<div style='overflow:auto;word-wrap:break-word;word-break:break-all;width:100%'>");
        int count = 0;
        int len = errorInfos.size();
        // At most the first five error messages are shown, and hasMore tells the dialog there were
        // more than five.
        for (int i = 0; i < 5 && i < len; i++) {
            String lowerCaseBuf = errorInfos.get(i).getMessage().toLowerCase();
            // The first "data too long for column 'fbankcheckflag'" error is replaced by one
            // summary line that states the 1024 length limit and the success and failure counts.
            // Any later error of that kind within the first five is dropped rather than repeated.
            if (count == 0 && lowerCaseBuf.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(String.format(
                        ResManager.loadKDString("本次入账成功%1$s笔明细，失败%2$s笔，失败原因为合并生成的目标单据【对账标识码】字段过长，最大长度为1024，请减少需合并入账的交易明细数量。", "RecWorkbenchList_45", "tmc-bei-formplugin",
                                new Object[0]), successCount, operationResult.getBillCount() - successCount)).append("<br/>");
                count++;
                continue;
            }
            if (!lowerCaseBuf.contains("data too long for column 'fbankcheckflag'")) {
                buf.append(errorInfos.get(i).getMessage()).append("<br/>");
            }
        }
        parameters.setCustomParam("hasMore", errorInfos.size() > 5);
        parameters.setCustomParam("errorMsg", buf.append("</div>").toString().trim());
        this.getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent args) {
        super.closedCallBack(args);
        String actionId = args.getActionId();

        switch (actionId) {
            case "cas_paybizinfo":
                this.handMatch(args);
                break;
            case "cas_enterconfirm":
                Object returnData = args.getReturnData();
                if (BeiHelper.isEmpty(returnData)) {
                    return;
                }
                // The return data is expected to be a HashMap. A non-empty successPkIds is enough
                // to show the success toast, whatever its content.
                Object successPkIds = ((HashMap) returnData).get("successPkIds");
                if (!BeiHelper.isEmpty(successPkIds)) {
                    this.refreshList();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("入账成功。已对剩余记录生成付款单。",
                                    "PassivePayWorkbenchList_16", "tmc-bei-formplugin", new Object[0]));
                }
                Object operateResult = ((HashMap) returnData).get("operateResultMap");
                if (!BeiHelper.isEmpty(operateResult)) {
                    Map<String, Object> operateResultMap = (Map<String, Object>) operateResult;
                    List<String> allErrorInfoList = (List<String>) operateResultMap.get("allErrorInfoList");
                    // These casts require the form to return Integer values for totalCount and
                    // successCount. The failed count is their difference.
                    int totalCount = (int) operateResultMap.get("totalCount");
                    int successCount = (int) operateResultMap.get("successCount");
                    String title = String.format(
                            ResManager.loadKDString("共%1$s张单据，成功入账%2$s张，入账失败%3$s张。",
                                    "PassivePayWorkbenchList_19", "tmc-bei-formplugin", new Object[0]), totalCount,
                            successCount, totalCount - successCount);
                    StringBuilder detailInfo = new StringBuilder();
                    for (String allErrorInfo : allErrorInfoList) {
                        detailInfo.append(allErrorInfo);
                    }
                    this.getView().showMessage(title, detailInfo.toString(), MessageTypes.Default);
                }
                break;
            case "confirm":
                Object returnDataConfirm = args.getReturnData();
                if (!BeiHelper.isEmpty(returnDataConfirm)) {
                    Object confirmSuccessPkIds = ((HashMap) returnDataConfirm).get("successPkIds");
                    if (!BeiHelper.isEmpty(confirmSuccessPkIds)) {
                        this.refreshList();
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("入账成功。已确认剩余记录已入账。",
                                        "PassivePayWorkbenchList_17", "tmc-bei-formplugin", new Object[0]));
                    }
                }
                break;
            case "paycallback":
                Object returnDatalink = args.getReturnData();
                if (!BeiHelper.isEmpty(returnDatalink)) {
                    // For paycallback, only the presence of "flag" is checked, and its value is
                    // not used.
                    Object confirmSuccessPkIds = ((HashMap) returnDatalink).get("flag");
                    if (!BeiHelper.isEmpty(confirmSuccessPkIds)) {
                        this.refreshList();
                        this.getView().showSuccessNotification(
                                ResManager.loadKDString("手工关联入账成功!",
                                        "PassivePayWorkbenchPlugin_17", "tmc-bei-formplugin", new Object[0]),4000);
                    }
                }
                break;
            case "cas_paybizinfomerge":
                this.handMergeMatch(args);
                break;
            // Any other action id, such as "cas_automatchresult", just refreshes the list.
            default:
                this.refreshList();
        }
    }

    /**
     * Merged manual entry after cas_paybizinfo closes with data. The form's return data is passed
     * as "returnDataByOpHandMerge" to every group's push.
     */
    private void handMergeMatch(ClosedCallBackEvent args) {
        Map returnDataMapmerge = (HashMap)args.getReturnData();
        if (BeiHelper.isEmpty(returnDataMapmerge)) {
            return;
        } else {
            BillList listmerge = this.getControl("billlistap");
            ListSelectedRowCollection selectedRowsmerge = listmerge.getSelectedRows();
            Object[] selectedPksmerge = selectedRowsmerge.getPrimaryKeyValues();
            OperateOption operateOptionmerge = OperateOption.create();
            String returnDataStrmerge = SerializationUtils.toJsonString(returnDataMapmerge);
            operateOptionmerge.setVariableValue("returnDataByOpHandMerge", returnDataStrmerge);

            // 部分成功部分失败
            Boolean errorFlag = Boolean.FALSE;
            OperationResult result = new OperationResult();

            // 合并字段分组初始化，使用转换规则的分组字段
            ConvertRuleElement convertRuleElement = ConvertMetaServiceHelper.loadRule("1057251497840214016");
            HashMap<Object, List<Long>> groupMap = new HashMap<>();
            if (BeiHelper.isNotEmpty(convertRuleElement) && BeiHelper.isNotEmpty(convertRuleElement.getGroupByPolicy())) {
                String groupByField = convertRuleElement.getGroupByPolicy().getGroupByField();
                if (BeiHelper.isNotEmpty(groupByField) && !"".equals(groupByField)) {
                    DynamicObject[] details = BusinessDataServiceHelper.load("bei_intelpay", ("id," + groupByField), new QFilter[]{new QFilter("id", "in", selectedPksmerge)});
                    // groupByField may list several comma-separated fields. Their values are
                    // joined into one key with the character U+0001 between them, and an empty
                    // value adds nothing. Example: values ("12","3") and ("1","23") give two keys.
                    String[] groupByFields = groupByField.split(",");
                    for (DynamicObject detail : details) {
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
                    // When the rule has a group policy but no group-by field, every selected
                    // detail goes into a single group, "only". The cast requires the primary keys
                    // to be Long.
                    List<Long> collect = Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList());
                    groupMap.put("only", collect);
                }
            } else {
                // Without the rule or its group policy every selected detail goes into one call
                // too, and a failed push is reported below.
                groupMap.put("only", Arrays.stream(selectedPksmerge).map(o -> (Long) o).collect(Collectors.toList()));
            }

            for (Map.Entry<Object, List<Long>> objectListEntry : groupMap.entrySet()) {
                // Each group is executed on its own, so an exception in one group is recorded and
                // the remaining groups still run.
                try {
                    logger.info("被动付款入账传入参数", returnDataStrmerge);
                    OperationResult pushandsavemerge = OperateServiceHelper.execOperate("pushandsavemerge",
                            "bei_intelpay", objectListEntry.getValue().toArray(), operateOptionmerge);
                    result.setSuccess(true);
                    List<Object> successPkIds = result.getSuccessPkIds();
                    // Success ids from each group are accumulated into the one result shown at the
                    // end.
                    if (result.getSuccessPkIds() != null) {
                        successPkIds.addAll(pushandsavemerge.getSuccessPkIds());
                    }
                    result.setSuccessPkIds(successPkIds);
                } catch (Exception ee) {
                    errorFlag = true;
                    OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
                    operateErrorInfo.setLevel(ErrorLevel.Error);
                    String message = ee.getMessage();
                    // A failure whose message contains "无匹配规则" is shown with a fixed message about
                    // there being no merge convert rule. Any other exception message is shown as
                    // it is.
                    if (BeiHelper.isNotEmpty(message) && message.contains("无匹配规则")) {
                        operateErrorInfo.setMessage(ResManager.loadKDString("系统尚未启用任何合并下推付款单的业务流转换规则，无法进行合并入账，请确认后再操作。", "PassivePayWorkbenchList_32", "tmc-bei-formplugin", new Object[0]));
                    } else {
                        operateErrorInfo.setMessage(ee.getMessage());
                    }
                    result.addErrorInfo(operateErrorInfo);

                }
            }
            if (errorFlag) {
                // 走失败
                result.setBillCount(selectedPksmerge.length);
                this.showOperationResultMulti(result,
                        ResManager.loadKDString("入账", "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]),
                        false);
            } else {
                // 全部成功走success提示
                this.getView().showSuccessNotification(
                        ResManager.loadKDString("手工合并入账成功。", "PassivePayWorkbenchList_33", "tmc-bei-formplugin", new Object[0]));
            }
            this.refreshList();

        }
    }

    /**
     * Manual entry after cas_paybizinfo closes with data. Unmatched details go to the work bench
     * service with the form's return data as the option "returnDataByOpHand".
     */
    private void handMatch(ClosedCallBackEvent args) {
        Map returnDataMap = (HashMap) args.getReturnData();
        if (BeiHelper.isEmpty(returnDataMap)) {
            return;
        } else {
            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] selectedPks = selectedRows.getPrimaryKeyValues();
            OperateOption operateOption = OperateOption.create();
            String returnDataStr = SerializationUtils.toJsonString(returnDataMap);
            operateOption.setVariableValue("returnDataByOpHand", returnDataStr);
            String thisOpnumber = DB.genGlobalLongId() + "";
            List<MatchBizTypeEnum> bizTypeList = new ArrayList<>(2);
            String handleBill = (String) returnDataMap.get("handleBill");
            // 检验是否自动入账
            boolean isHasMatch = true;
            // When the business-info form returns handleBill "downbill", only TRANSDOWN is
            // matched. Any other value matches PAY and AGENTPAY.
            if (DOWN_BILL.equals(handleBill)) {
                bizTypeList.add(MatchBizTypeEnum.TRANSDOWN);
                isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber);
            } else {
                bizTypeList.add(MatchBizTypeEnum.PAY);
                bizTypeList.add(MatchBizTypeEnum.AGENTPAY);
                isHasMatch = AutoMatchHelper.autoMatch(selectedRows, bizTypeList, thisOpnumber);
            }
            if (!isHasMatch) {
                // 部分成功部分失败
                Boolean errorFlag = Boolean.FALSE;
                OperationResult result = new OperationResult();
                if (WorkBenchServiceFactory.getWorkBenchService().execute(selectedPks, "bei_intelpay", result,
                        operateOption, handleBill, "hand")) {
                    errorFlag = true;
                }
                if (errorFlag) {
                    result.setBillCount(selectedPks.length);
                    this.showOperationResultMulti(result,
                            ResManager.loadKDString("入账", "PassivePayWorkbenchList_30", "tmc-bei-formplugin",
                                    new Object[0]), false);
                    this.refreshList();
                } else {
                    this.refreshList();
                    this.getView().showSuccessNotification(
                            ResManager.loadKDString("手工入账成功。", "PassivePayWorkbenchList_15", "tmc-bei-formplugin",
                                    new Object[0]));
                }
            } else {
                QFilter numberFilter = new QFilter("number", "=", thisOpnumber);
                DynamicObject[] automatchresultsaves = BusinessDataServiceHelper.load("cas_autocalresult",
                        "id,name,entryentity,entryentity.billid",
                        new QFilter[]{numberFilter});
                Set<Object> remainDetailIds = new HashSet<Object>(selectedPks.length);
                Set<Object> successDetailIds = new HashSet<>(automatchresultsaves.length);

                for (DynamicObject automatchresultsave : automatchresultsaves) {
                    DynamicObjectCollection entryentity = automatchresultsave.getDynamicObjectCollection("entryentity");
                    // Only the first entry row of each saved match result is read for the matched
                    // detail id.
                    Long billid = Long.valueOf(entryentity.get(0).getString("billid"));
                    successDetailIds.add(billid);
                }
                for (Object object : selectedPks) {
                    if (!successDetailIds.contains(object)) {
                        remainDetailIds.add(object);
                    }
                }
                FormShowParameter fsp = new FormShowParameter();

                // 部分成功部分失败
                Boolean errorFlag = Boolean.FALSE;
                OperationResult result = new OperationResult();
                if ((remainDetailIds.size() > 0) && WorkBenchServiceFactory.getWorkBenchService()
                        .execute(remainDetailIds.toArray(), "bei_intelpay", result, operateOption, handleBill, "hand")) {
                    errorFlag = true;
                }
                if (errorFlag) {
                    // 走失败
                    result.setBillCount(selectedPks.length);
                    this.showOperationResultMulti(result,
                            ResManager.loadKDString("入账", "PassivePayWorkbenchList_30", "tmc-bei-formplugin", new Object[0]), true);
                    this.refreshList();
                }
                this.refreshList();
                fsp.setFormId("cas_enterconfirm");
                fsp.setCustomParam("opflag", "hand");
                fsp.setCustomParam("thisOpnumber", thisOpnumber);
                fsp.setCustomParam("selectedSize", selectedRows.size() + "");
                fsp.setCustomParam("successIds", result.getSuccessPkIds().size() + "");
                fsp.setCustomParam("failIds", result.getAllErrorInfo().size() + "");
                fsp.setCustomParam("type", "pay");
                String alreadyentered = !BeiHelper.isEmpty(remainDetailIds) && (remainDetailIds.size() > 0) ? remainDetailIds.size() + "" : "0";
                fsp.setCustomParam("alreadyEntered", alreadyentered);
                // The JSON of the form's return data is passed on, so the confirmation form can
                // repeat the same manual entry for the remaining rows.
                fsp.setCustomParam("handparam", returnDataStr);
                CloseCallBack callBack = new CloseCallBack(this, "cas_enterconfirm");
                fsp.setCloseCallBack(callBack);
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(fsp);
            }
        }
    }

    /**
     * callBackBtn is used both as the "call" parameter read by the opened form and as the
     * close-callback action id that closedCallBack switches on.
     */
    public void showForm(String formId, String callBackBtn) {
        FormShowParameter fsp = new FormShowParameter();
        fsp.setCustomParam("call", callBackBtn);
        fsp.setAppId("cas");
        fsp.setFormId(formId);
        CloseCallBack callBack = new CloseCallBack(this, callBackBtn);
        fsp.setCloseCallBack(callBack);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(fsp);
    }

    /***
     * 该操作会修改入账类型和认领方式
     **/
    private void receredOp(String opName, DynamicObject[] transdetails, DynamicObjectType type) {
        for (DynamicObject transdetail : transdetails) {
            // 回写认领方式
            if ("recered".equals(opName)) {
                // Confirming changes only Pending details. It sets them to ACCOUNTED with the
                // CONFIRM way and clears rulename. Details in any other state are saved unchanged.
                if (ReceredtypeEnum.Pending.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
                    transdetail.set("receredway", ReceredWayEnum.CONFIRM.getValue());
                    transdetail.set("rulename", null);
                }
            } else if ("cancelrecered".equals(opName)) {
                // Cancelling changes only ACCOUNTED details back to Pending and clears receredway.
                if (ReceredtypeEnum.ACCOUNTED.getValue().equals(transdetail.getString("receredtype"))) {
                    transdetail.set("receredtype", ReceredtypeEnum.Pending.getValue());
                    transdetail.set("receredway", null);
                }
                //批量回写收付类型
                RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(
                        Arrays.stream(transdetails).collect(Collectors.toList()));
            }
        }
        // The save runs in a new transaction of its own, separate from any transaction already
        // open on the caller's thread.
        try (TXHandle tx = TX.requiresNew()) {
            SaveServiceHelper.save(transdetails);
        }
    }

    /**
     * Builds an Error-level entry tied to one primary key, so the result dialog can relate the
     * message to its bill.
     */
    private OperateErrorInfo getOperateErrorInfo(Object pk, String meg){
        OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
        operateErrorInfo.setLevel(ErrorLevel.Error);
        operateErrorInfo.setPkValue(pk);
        operateErrorInfo.setMessage(meg);
        return operateErrorInfo;
    }

    protected void refresh() {
        this.getView().invokeOperation("refresh");
    }
}
