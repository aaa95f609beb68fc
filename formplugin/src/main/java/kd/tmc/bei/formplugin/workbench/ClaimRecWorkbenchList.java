/*
 * Follows up on two list operations over bank transaction details once they succeed: raising claim
 * notices and cancelling them. Raising a notice first runs the rule-based "autoclaim" operation.
 * The details the rules could not claim are then either reported, when they span several
 * companies, or sent through a confirm and a modal "cas_noticeclaim" dialog, where the user picks
 * who should claim them. The confirm and close callbacks finish by running "pushandsave" and
 * sending notice messages. Cancelling screens each detail and its claim-center bill, deletes the
 * eligible bills in a new transaction and sends cancel messages to each bill's recipients. Between
 * these steps the page cache carries "successIds" and "failids" as comma-joined ids, and a shared
 * app cache maps detail ids to JSON recipient lists.
 */
package kd.tmc.bei.formplugin.workbench;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.RecClaimHelper;
import kd.tmc.bei.common.enums.ClaimAuthorityEnum;
import kd.tmc.bei.common.enums.ClaimStatusEnum;
import kd.tmc.bei.common.enums.MergeStatusEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.helper.TmcAppCache;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class ClaimRecWorkbenchList extends AbstractListPlugin {

    /**
     * Static, so one cache is shared by every instance of this plugin. It is keyed by transaction
     * detail id as a string, and each value is a JSON object with "userids", "usergroupids",
     * "orgids" and "roleids" lists. In this class it is written only in closedCallBack, for the
     * manually handled ids, but it is read for rule-claimed ids too.
     */
    private static IAppCache cache = TmcAppCache.get("cas", "intelrec", "claim");

    /**
     * Resource project passed to most ResManager.loadKDString calls here; the pending-claim-bill
     * message in cancelNotice uses "fi-cas-formplugin" instead.
     */
    private static final String SYSTEMTYPE = "tmc-bei-formplugin";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        BillList list = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = list.getSelectedRows();
        Object[] selectids = selectedRows.getPrimaryKeyValues();
        // A null or failed operation result stops all follow-up work, so notices are only raised
        // or cancelled after the base operation itself passed.
        if (args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }
        if (EmptyUtil.isEmpty(selectids)) {
            return;
        }
        // Only "noticeclaim" and "cancelnotice" trigger extra work; every other operation key on
        // this list is ignored here.
        switch (operateKey) {
            case "noticeclaim":
                noticeClaim(selectids);
                break;
            case "cancelnotice":
                cancelNotice(selectids);
                break;
            default:
                break;
        }
    }

    /**
     * 取消通知认领
     *
     * @param selectids 交易明细
     */
    private void cancelNotice(Object[] selectids) {
        // The work runs in three stages. First each detail is screened on its own fields. Next the
        // notice bills of the survivors are checked against claim bills, claim status and merge
        // status. Last, the bills that pass are deleted and their recipients are told. Errors from
        // every stage collect in one result, whose bill count is the number of loaded details.
        DynamicObject[] transdetails = getSelectRow(selectids);
        // 失败信息
        OperationResult result = new OperationResult();
        result.setBillCount(transdetails.length);
        List<String> noticeNos = new ArrayList<>();
        // Maps notice bill number to detail number, so errors raised against a notice bill can
        // still name the detail the user selected; if two details shared a notice number, the
        // later one would win.
        Map<String, String> billNoMap = new HashMap<>();
        for (DynamicObject transdetail : transdetails) {
            String claimBillno = transdetail.getString("claimnoticebillno");
            // A detail with no notice bill number cannot be cancelled. An entered detail is
            // rejected too. Only the rest are looked up as notice bills.
            if (BeiHelper.isNotEmpty(claimBillno)) {
                String receredtype = transdetail.getString("receredtype");
                // 已入账的交易明细不能取消通知认领
                if (ReceredtypeEnum.ACCOUNTED.getValue().equals(receredtype)) {
                    result.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(),
                            String.format(ResManager.loadKDString("交易明细编号：%s已入账，不能取消通知认领。", "ClaimRecWorkbenchList_23",
                                            SYSTEMTYPE, new Object[0]), transdetail.getString("billno")),
                            ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", SYSTEMTYPE, new Object[0])));
                } else {
                    String billno = transdetail.getString("claimnoticebillno");
                    noticeNos.add(billno);
                    billNoMap.put(billno, transdetail.getString("billno"));
                }
            } else {
                result.addErrorInfo(BeiHelper.getOperateErrorInfo(transdetail.getPkValue(),
                        String.format(ResManager.loadKDString("交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。", "ClaimRecWorkbenchList_9",
                                SYSTEMTYPE, new Object[0]), transdetail.getString("billno")),
                        ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", SYSTEMTYPE, new Object[0])));
            }
        }
        // 收款认领单id
        Set<Object> claimIds = new HashSet<>();
        // Keyed by notice bill pk. Each value carries the four recipient id lists plus "title" and
        // "content" message lists, the shape RecClaimHelper.sendClaimNoticeMessage receives.
        Map<Object, Map<String, List<Object>>> claimType = new HashMap<>(claimIds.size());
        Map<String, List<Object>> typeValue = null;
        List<Object> noticeMes = null;
        DynamicObjectCollection dycoll = null;
        StringBuilder message = new StringBuilder();
        // This pattern prints the month without zero padding but the day always as two digits.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-M-dd");
        // 已发起认领通知
        if (noticeNos.size() > 0) {
            // 收款认领单信息
            DynamicObject[] noticeBills = BusinessDataServiceHelper.load("cas_claimcenterbill",
                    "id,billno,claimstatus,sourceid,currency,mergestatus,reamount,oppunit,description,tradetime,tradedetailno,claimnoticebillno,receredtype,entryentity1.claimtype,entryentity1.claimtypeid",
                    new QFilter[]{new QFilter("billno", "in", noticeNos)});
            // 已生成的认领单
            Map<String, Long> map = new HashMap<>(8);
            // A "cas_claimbill" whose claimno equals a notice number means a claim is already
            // under way for that notice. The map of claimno to id lets the loop below reject such
            // notice bills. The query runs only when at least one notice bill loaded.
            if (EmptyUtil.isNoEmpty(noticeBills)) {
                QFilter qFilter = new QFilter("claimno", "in", noticeNos);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("cas_claimbill", "id,claimno", new QFilter[]{qFilter});
                if (EmptyUtil.isNoEmpty(dynamicObjects)) {
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        map.put(dynamicObject.getString("claimno"), dynamicObject.getLong("id"));
                    }
                }
            }

            // Each notice bill is tested in a fixed order: an existing claim bill, then a claim
            // status other than WAIT, then the merged status. The first rule that matches adds the
            // error and skips the rest, so a bill gets at most one error. These errors carry the
            // notice bill pk, not the detail pk.
            for (DynamicObject noticeBill : noticeBills) {
                if (map != null && map.containsKey(noticeBill.getString("billno"))) {
                    result.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString("只有已发起认领通知，且不存在未处理的认领单，才能取消通知认领！交易明细（编号：%s）取消通知认领失败",
                                            "ClaimRecWorkbenchPlugin_9", "fi-cas-formplugin", new Object[0]),
                                    billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", "fi-cas-formplugin", new Object[0])));
                } else if (!ClaimStatusEnum.WAIT.getValue().equals(noticeBill.getString("claimstatus"))) {
                    result.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString("交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且处于“待认领”状态的交易明细才能取消通知认领。", "ClaimRecWorkbenchList_9",
                                            SYSTEMTYPE, new Object[0]), billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", SYSTEMTYPE, new Object[0])));
                } else if (MergeStatusEnum.MARFED.getValue().equals(noticeBill.getString("mergestatus"))) {
                    result.addErrorInfo(BeiHelper.getOperateErrorInfo(noticeBill.getPkValue(),
                            String.format(ResManager.loadKDString("交易明细编号：%s取消通知认领失败。只有已发起收款认领通知，且未被合并的交易明细才能取消通知认领。", "ClaimRecWorkbenchList_24",
                                            SYSTEMTYPE, new Object[0]), billNoMap.get(noticeBill.getString("billno"))),
                            ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", SYSTEMTYPE, new Object[0])));
                } else {
                    // Only bills that passed every check reach this branch; their ids are the ones
                    // deleted below.
                    claimIds.add(noticeBill.getPkValue());
                    // 收款认领权限
                    dycoll = noticeBill.getDynamicObjectCollection("entryentity1");
                    typeValue = new HashMap<>();
                    // The entryentity1 rows are split by claimtype into four id lists, and rows
                    // whose type matches none of the four values are dropped. For example, rows
                    // (USER,1), (ROLER,7), (USER,2) give userids [1,2], roleids [7] and empty
                    // group and org lists.
                    typeValue.put("userids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USER.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                    typeValue.put("usergroupids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERGROUP.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                    typeValue.put("orgids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.USERORG.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                    typeValue.put("roleids", dycoll.stream().filter(dy -> StringUtils.equals(ClaimAuthorityEnum.ROLER.getValue(), dy.getString("claimtype"))).map(dy -> dy.get("claimtypeid")).collect(Collectors.toList()));
                    // One builder is reused for every message part, so setLength(0) must run
                    // before each new message, or text from the previous bill would leak in.
                    message.setLength(0);
                    noticeMes = new ArrayList<>();
                    // 1笔收款（金额:xx）
                    String claim = ResManager.loadKDString("1笔收款（金额", "ClaimRecWorkbenchList_15", SYSTEMTYPE, new Object[0]);
                    message.append(claim);
                    message.append(":");
                    message.append(noticeBill.getDynamicObject("currency").getString("sign"));
                    message.append(BeiHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2));
                    message.append("）");
                    // The builder is not cleared between these two adds. The title list therefore
                    // gets the short amount text first, then the same text with the cancellation
                    // sentence appended. The amount is the currency sign followed by reamount,
                    // formatted to two decimals by BeiHelper.formatDecimal.
                    noticeMes.add(message.toString());
                    // 已取消通知认领
                    String str = ResManager.loadKDString("已取消通知认领。", "ClaimRecWorkbenchList_16", SYSTEMTYPE, new Object[0]);
                    message.append(str);
                    noticeMes.add(message.toString());

                    typeValue.put("title", noticeMes);
                    message.setLength(0);
                    // The content is one multi-line string joined with CRLF: a heading, then
                    // amount, counterparty, summary, an optional trade time and the trade detail
                    // number. The trade time line is skipped when tradetime is empty.
                    noticeMes = new ArrayList<>();
                    // 以下收款已取消通知认领。
                    String strClaimRec = ResManager.loadKDString("以下收款已取消通知认领。", "ClaimRecWorkbenchList_17", SYSTEMTYPE, new Object[0]);
                    message.append(strClaimRec);
                    message.append("\r\n");
                    // 收款金额
                    String strClaimRecWork = ResManager.loadKDString("收款金额：", "ClaimRecWorkbenchList_18", SYSTEMTYPE, new Object[0]);
                    message.append(strClaimRecWork);
                    message.append(noticeBill.getDynamicObject("currency").getString("sign"));
                    message.append(BeiHelper.formatDecimal(noticeBill.getBigDecimal("reamount"), 2));
                    message.append("\r\n");
                    // 对方户名
                    message.append(ResManager.loadKDString("对方户名：", "ClaimRecWorkbenchList_19", SYSTEMTYPE, new Object[0])).append(noticeBill.getString("oppunit"));
                    message.append("\r\n");
                    // 摘要
                    message.append(ResManager.loadKDString("摘要：", "ClaimRecWorkbenchList_20", SYSTEMTYPE, new Object[0])).append(noticeBill.getString("description"));
                    message.append("\r\n");
                    // 交易时间
                    if (EmptyUtil.isNoEmpty(noticeBill.getDate("tradetime"))) {
                        message.append(ResManager.loadKDString("交易时间：", "ClaimRecWorkbenchList_21", SYSTEMTYPE, new Object[0])).append(sdf.format(noticeBill.getDate("tradetime")));
                        message.append("\r\n");
                    }
                    // 交易明细编号
                    message.append(String.format(ResManager.loadKDString("交易明细编号：%s。", "ClaimRecWorkbenchList_22",
                            SYSTEMTYPE, new Object[0]), noticeBill.getString("tradedetailno")));
                    // 存入消息内容
                    noticeMes.add(message.toString());
                    typeValue.put("content", noticeMes);
                    claimType.put(noticeBill.getPkValue(), typeValue);
                }
            }
        }

        // Deletion and cancel messages run only when at least one notice bill passed every check.
        if (claimIds.size() > 0) {
            OperationResult execOperate = null;
            // 删除通知认领后生成的收款认领单
            try (TXHandle tx = TX.requiresNew()) {
                execOperate = TmcOperateServiceHelper.execOperateWithoutThrow("delete", "cas_claimcenterbill",
                        claimIds.toArray(), OperateOption.create());
                // Only the first error of the delete is copied into the combined result, so any
                // further delete errors are not shown to the user.
                if (!execOperate.isSuccess() && execOperate.getAllErrorInfo().size() > 0) {
                    result.addErrorInfo(execOperate.getAllErrorInfo().get(0));
                }
            }
            // Cancel messages go only to bills whose delete actually succeeded. A bill that was
            // prepared in claimType but failed deletion sends no message.
            Map<Object, Map<String, List<Object>>> claimTypeTemp = new HashMap<>(claimIds.size());
            List<Object> successPkid = execOperate.getSuccessPkIds();
            for (Map.Entry<Object, Map<String, List<Object>>> claim : claimType.entrySet()) {
                if (successPkid.contains(claim.getKey())) {
                    claimTypeTemp.put(claim.getKey(), claim.getValue());
                }
            }
            RecClaimHelper.sendClaimNoticeMessage(claimTypeTemp, "cancel");
        }

        // The list refreshes in both branches. When there are errors, the serialized result is
        // also kept in the page cache under "operationresult" before the multi-result dialog
        // opens.
        if (result.getAllErrorInfo().size() > 0) {
            getView().invokeOperation("refresh");
            getPageCache().put("operationresult", DataEntitySerializer.serializerToString(result));
            BeiHelper.showOperationResultMulti(result,
                    ResManager.loadKDString("取消通知认领。", "ClaimRecWorkbenchList_8", SYSTEMTYPE, new Object[0]),
                    this.getView());
        } else {
            getView().invokeOperation("refresh");
            getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "ClaimRecWorkbenchList_2", SYSTEMTYPE, new Object[0]));
        }
    }

    /**
     * 发起收款认领通知
     *
     * @param ids 交易明细id
     */
    private void noticeClaim(Object[] ids) {
        // failIdList starts as every selected id. Removing the ids autoclaim succeeded on, and the
        // ids its validation rejected, leaves the details that need manual recipients. For
        // example, ids [1,2,3,4] with success [1] and validation errors [3] leave [2,4].
        List<Object> failIdList = new ArrayList<>(Arrays.asList(ids));
        // 根据通知认领规则自动生产收款认领通知单
        OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow(
                "autoclaim",
                "bei_transdetail_cas",
                ids, OperateOption.create());
        // 根据通知认领规则自动认领成功的交易明细id
        List<Object> successPkIdList = result.getSuccessPkIds();
        List<Object> errorPkIdList = new ArrayList<>(result.getValidateResult().getErrorPkIds());
        // 认领成功的交易明细
        StringBuilder pkIdBuilder = new StringBuilder();
        StringBuilder errorPkIdBuilder = new StringBuilder();
        failIdList.removeAll(successPkIdList);
        failIdList.removeAll(errorPkIdList);
        // Notice targets of the rule-claimed details, sent here when no dialog follows.
        Map<String, String> ruleNotice = new HashMap<>(successPkIdList.size());
        for (Object pkId : successPkIdList) {
            pkIdBuilder.append(pkId).append(",");
            ruleNotice.put(String.valueOf(pkId), cache.get(String.valueOf(pkId), String.class));
        }
        for (Object pkId : failIdList) {
            errorPkIdBuilder.append(pkId).append(",");
        }
        if (pkIdBuilder.length() != 0) {
            // The ids are joined with a trailing comma that is then removed, e.g. "5,8," becomes
            // "5,8". They are kept so that confirmCallBack or closedCallBack can still send
            // notices after the dialog.
            getPageCache().put("successIds", pkIdBuilder.deleteCharAt(pkIdBuilder.length() - 1).toString());
        }
        // 根据通知认领规则认领失败的交易明细
        StringBuilder recPayRuleFailMessage = new StringBuilder();
        if (failIdList.size() > 0) {
            // Every error and validation message from autoclaim is gathered, one per line, as the
            // detail text of the dialog or notification below.
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(operateInfo.getMessage()).append("\r\n");
            }
            DynamicObject[] transdetails = getSelectRow(failIdList.toArray());
            // 收款组织集合
            Set<Object> orgSet = Arrays.stream(transdetails).map(t -> t.getDynamicObject("company").getPkValue()).collect(Collectors.toSet());
            // !!!通知认领对组织要求只能选“同一资金组织”的交易明细
            if (orgSet.size() > 1) {
                String errorMsg = String.format(ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，剩余%3$s条交易明细于不同的资金组织，如需批量通知认领请预先配置通知认领方案",
                                "ClaimRecWorkbenchList_01",
                                "tmc-bei-formplugin", new Object[0]),
                        ids.length, successPkIdList.size(), failIdList.size());
                recPayRuleFailMessage.append(errorMsg).append("\r\n");
                getView().showErrorNotification(errorMsg);
                noticeMessage(ruleNotice);
                getPageCache().remove("successIds");
                getView().invokeOperation("refresh");
            } else {
                // A single company: a confirm with callback id "claimconfirm" is shown, and
                // successIds stays in the page cache so confirmCallBack or closedCallBack can
                // notify those details.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("claimconfirm", this);
                String confirmMessage = String.format(
                        ResManager.loadKDString("共%1$s条记录，已按规则通知认领%2$s条，需指定参与认领用户信息%3$s条，确认是否继续？", "ClaimRecWorkbenchList_0",
                                SYSTEMTYPE, new Object[0]), ids.length, successPkIdList.size(),
                        failIdList.size());
                getView().showConfirm(confirmMessage, recPayRuleFailMessage.toString(),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            }
            // failids is stored in both branches. Because failIdList is non-empty here, the
            // builder holds at least one id and a trailing comma to remove; closedCallBack splits
            // this string back into ids.
            getPageCache().put("failids", errorPkIdBuilder.deleteCharAt(errorPkIdBuilder.length() - 1).toString());
        } else {
            for (IOperateInfo operateInfo : result.getAllErrorOrValidateInfo()) {
                recPayRuleFailMessage.append(operateInfo.getMessage()).append("\r\n");
            }
            // Nothing is left for manual handling. Rule messages, if any, are shown as a success
            // notification, the rule-claimed details get their notices and the stored success ids
            // are cleared.
            if (result.getAllErrorOrValidateInfo().isEmpty()) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("操作成功。", "ClaimRecWorkbenchList_2", SYSTEMTYPE, new Object[0]));
            } else {
                getView().showSuccessNotification(recPayRuleFailMessage.toString());
            }
            noticeMessage(ruleNotice);
            getPageCache().remove("successIds");
            getView().invokeOperation("refresh");
        }
    }

    /**
     * 发送消息
     *
     * @param ruleNotice 规则通知
     */
    private void noticeMessage(Map<String, String> ruleNotice) {
        // Turns each cached JSON into the four recipient lists, keyed by detail id string, and
        // sends all of them in one "notice" batch. Unlike the cancel path, no "title" or "content"
        // lists are added. A key missing from the JSON yields a null list.
        Map<Object, Map<String, List<Object>>> claimTypeMap = new HashMap<>(ruleNotice.size());
        Map<String, List<Object>> typeValue = null;
        for (Map.Entry<String, String> rule : ruleNotice.entrySet()) {
            // The JSON is expected to be an object with the four list keys, as written from the
            // dialog's return map in closedCallBack.
            Map<String, Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(rule.getValue(), Map.class);
            typeValue = new HashMap<>();
            typeValue.put("usergroupids", (List<Object>) map.get("usergroupids"));
            typeValue.put("orgids", (List<Object>) map.get("orgids"));
            typeValue.put("roleids", (List<Object>) map.get("roleids"));
            typeValue.put("userids", (List<Object>) map.get("userids"));
            claimTypeMap.put(rule.getKey(), typeValue);
        }
        // 消息处理
        RecClaimHelper.sendClaimNoticeMessage(claimTypeMap, "notice");
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        // Only a Yes on "claimconfirm" opens the dialog. Any other outcome, including any other
        // callback id, takes the else branch and sends the rule-based notices only.
        if (e.getCallBackId().equals("claimconfirm") && e.getResult() == MessageBoxResult.Yes) {
            FormShowParameter formParameter = new FormShowParameter();
            formParameter.setFormId("cas_noticeclaim");
            formParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The "noticetype" action id routes the dialog's return data to closedCallBack.
            formParameter.setCloseCallBack(new CloseCallBack(this, "noticetype"));

            BillList list = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            // The current selection is queried again, all rows and not only the failed ones. The
            // company of the first returned row is passed to the dialog as orgId.
            DynamicObjectCollection transdetails = QueryServiceHelper.query("bei_transdetail_cas",
                    "id, billno, claimnoticebillno , receredtype , company.id",
                    new QFilter[]{new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
            // 传入首条交易明细的资金组织
            if (EmptyUtil.isNoEmpty(transdetails)) {
                formParameter.setCustomParam("orgId", transdetails.get(0).getLong("company.id"));
            }
            this.getView().showForm(formParameter);
        } else {
            // 成功的
            String successString = getPageCache().get("successIds");
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                Map<String, String> ruleNotice = new HashMap<>(successIds.length);
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
                noticeMessage(ruleNotice);
            }
            getPageCache().remove("successIds");
            getView().invokeOperation("refresh");
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("noticetype".equals(closedCallBackEvent.getActionId())) {
            Object returnData = closedCallBackEvent.getReturnData();
            // A dialog closed without return data stops here. No notices are sent, and successIds
            // stays in the page cache.
            if (EmptyUtil.isEmpty(returnData)) {
                return;
            }
            Map<String, Object> noticeData = (Map<String, Object>) returnData;
            // The dialog's map is serialized once, and the same JSON is stored for every failed
            // id. All manually handled details therefore share one set of recipients.
            String jsonString = SerializationUtils.toJsonString(noticeData);
            // 需要处理的未成功的
            String failidString = getPageCache().get("failids");
            String[] failids = failidString.split(",");
            Map<String, String> ruleNotice = new HashMap<>(failids.length);
            for (int i = 0; i < failids.length; i++) {
                // Each failed id gets the JSON in the shared cache and in ruleNotice, so later
                // lookups by id find it and the notice below includes it.
                cache.put(failids[i], jsonString);
                ruleNotice.put(failids[i], jsonString);
            }
            // The comma-joined failids string becomes Long ids for the "pushandsave" operation on
            // the transaction details.
            Long[] ids = Arrays.stream(failids).mapToLong(Long::valueOf).boxed().toArray(Long[]::new);
            OperationResult result = TmcOperateServiceHelper.execOperateWithoutThrow("pushandsave", "bei_transdetail_cas",
                    ids, OperateOption.create());
            // 成功的
            String successString = getPageCache().get("successIds");
            // Rule-claimed ids are added to the same map, so one noticeMessage call covers both
            // groups. This happens whatever the pushandsave result was.
            if (EmptyUtil.isNotEmpty(successString)) {
                String[] successIds = successString.split(",");
                for (int i = 0; i < successIds.length; i++) {
                    ruleNotice.put(successIds[i], cache.get(successIds[i], String.class));
                }
            }
            noticeMessage(ruleNotice);
            getPageCache().remove("successIds");
            getView().invokeOperation("refresh");
            // Shown last, after the notices and the refresh, so the operation outcome is what the
            // user sees.
            showOperateResult(result);
        }

    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        String fieldName = args.getHyperLinkClickEvent().getFieldName();
        // For the notice-number hyperlink the default handling is cancelled, and the linked
        // claim-center bill opens read-only in a new main tab. Nothing opens when the focused
        // detail has no notice number or no bill has that number.
        if ("claimnoticebillno".equals(fieldName)) {
            args.setCancel(true);
            BillList list = this.getControl("billlistap");
            Object focusRowPkId = list.getFocusRowPkId();
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(focusRowPkId, "bei_transdetail_cas", "id,claimnoticebillno");
            String noticeBillNo = detail.getString("claimnoticebillno");
            if (!StringUtils.isEmpty(noticeBillNo)) {// 交易明细上有关联的认领通知单时才跳转
                QFilter filter = new QFilter("billno", "=", noticeBillNo);
                DynamicObject noticeBill = BusinessDataServiceHelper.loadSingle("cas_claimcenterbill", "id,billstatus", new QFilter[]{filter});
                if (!BeiHelper.isEmpty(noticeBill)) {
                    BillShowParameter showParameter = new BillShowParameter();
                    showParameter.setStatus(OperationStatus.VIEW);
                    showParameter.setFormId("cas_claimcenterbill");
                    showParameter.setPkId(noticeBill.getPkValue());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    this.getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 获取选中的交易明细
     *
     * @param ids 交易明细
     * @return DynamicObject[]
     */
    private DynamicObject[] getSelectRow(Object[] ids) {
        // Loads the details whose id is in ids, with company and amounts. Ids that match no record
        // simply give no row, so the array can be shorter than ids.
        return BusinessDataServiceHelper.load("bei_transdetail_cas",
                "id, billno, claimnoticebillno , receredtype , company, debitamount, creditamount",
                new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * 操作结果提示
     *
     * @param result 操作结果
     */
    private void showOperateResult(OperationResult result) {
        //确认失败，如有错误信息、验证错误信息则进行提示
        List<OperateErrorInfo> allErrorInfo = result.getAllErrorInfo();
        // For error messages that contain the "redefine the rule" text, the part from the first
        // ASCII colon up to the first full-width colon is cut out, so "A:B：C" becomes "A：C". The
        // message is expected to hold an ASCII colon before a full-width one.
        if (!EmptyUtil.isEmpty(allErrorInfo)) {
            String containsMessage = ResManager.loadKDString("请重新定义规则。", "ClaimRecWorkbenchList_25", SYSTEMTYPE, new Object[0]);
            allErrorInfo.stream().forEach(operateErrorInfo -> {
                String message = operateErrorInfo.getMessage();
                if (message.contains(containsMessage)) {
                    int start = message.indexOf(":");
                    int end = message.indexOf("：");
                    message = message.substring(0, start) + "" + message.substring(end);
                    operateErrorInfo.setMessage(message);
                }
            });
            // The edited error messages are shown inside the same result object; a result with no
            // errors shows only the success notification.
            this.getView().showOperationResult(result);
        } else {
            this.getView().showSuccessNotification(
                    ResManager.loadKDString("操作成功。", "ClaimRecWorkbenchList_2", SYSTEMTYPE, new Object[0]));
        }
    }
}
