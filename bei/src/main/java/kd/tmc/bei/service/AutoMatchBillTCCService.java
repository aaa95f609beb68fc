/*
 * Runs the try, confirm and cancel phases of a distributed TCC transaction that ties bank
 * transaction details to the business bills they were matched with. Try locks the matched bills of
 * each bill type when the DoExecute flag is set. Confirm then either writes the match onto the
 * bills, saves them and their botp links, and queues auto receipt or payment, or, with DoExecute
 * false, reverses the matches or deletes the bills. Cancel releases the Try locks except for bill
 * types in the mTmcDb set. All inputs come through a CommonParam read afresh in each phase, and
 * the only shared state is the static lists below.
 */
package kd.tmc.bei.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.CommitListener;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.CasBotpHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.business.opservice.helper.DealTheSameNameTransHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.business.service.factory.impl.AgentBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.PayBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransDownBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransHandleBankCheckFlagImpl;
import kd.tmc.bei.business.service.factory.impl.TransUpBankCheckFlagImpl;
import kd.tmc.bei.common.constants.DBRouteConst;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 自动匹配业务实现类
 * bei_intelpay -> cas_paybill
 * bei_intelrec -> cas_recbill
 */
public class AutoMatchBillTCCService extends TCCAdapterService {

    /**
     * Logs under the AutoMatchService class, so entries from this service appear under that logger
     * name.
     */
    private static final Log LOGGER = LogFactory.getLog(AutoMatchService.class);

    /**
     * Receiving ways for which a cancelled match is reverted on the bill: auto match, hand match
     * and BEIPAY.
     */
    private static final List<String> MATCH_RECEIVED_WAY_LIST = Arrays.asList(ReceredWayEnum.AUTOMATCH.getValue(), ReceredWayEnum.HANDMATCH.getValue(),
            ReceredWayEnum.BEIPAY.getValue());

    /**
     * Receiving ways whose bills are deleted on cancel when the detail is not hand-linked and
     * isDeleteWork is set; the same list picks details for same-name transfer handling.
     */
    private static final List<String> RECEIVED_WAY_LIST = Arrays.asList(ReceredWayEnum.RULE.getValue(), ReceredWayEnum.HAND.getValue(),
            ReceredWayEnum.HANDMERGE.getValue());

    /**
     * Boolean.parseBoolean yields false for null or any text but "true" (any case), so a missing
     * DoExecute skips locking entirely. A failed lock on any bill type throws, which aborts the
     * transaction before confirm runs.
     */
    @Override
    public void Try(Object param) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            if (!lockOrRelease(TccLockEnum.TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次匹配的业务单据已经在匹配中，请稍后重试。", "AutoMatchService_1", "tmc-bei-mservice"));
            }
        }
    }

    /**
     * With DoExecute the bills are updated and saved while still locked, and only then is the lock
     * released; without it the same entry point performs an unmatch instead. The response is
     * always null.
     */
    @Override
    public DtxResponse confirm(Object param, Object lastReturn) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            updateRecedBills(autoMatchInfoList, commonParam.getString("receredway"),
                    (Set<Object>) commonParam.get("autoRecPayBizBillId"));
            lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        } else {
            boolean isDeleteWork = Boolean.parseBoolean(commonParam.getString("isDeleteWork"));
            cancelRecedBills(autoMatchInfoList, commonParam.getString("receredway"), isDeleteWork);
        }
        return null;
    }

    /**
     * Releases what Try locked for the same version; it runs only for the DoExecute case, matching
     * Try.
     */
    @Override
    public void cancel(Object param) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(param);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        if (doExecute) {
            List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
            //资金库中的单据不参与释放
            autoMatchInfoList = autoMatchInfoList.stream().filter(item -> !AutoMatchServiceHelper.mTmcDb.contains(item.getRecedBillType())).collect(Collectors.toList());
            lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
        }
    }

    /**
     * 锁定、解锁业务单据
     * @param tAutoMatchInfoParamList 自动匹配参数集合
     * @return 锁定、解锁结果
     */
    private boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        // Groups items by bill type so that each type's TCC service handles one batch; types for
        // which the factory returns no service are skipped.
        Map<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        boolean result = Boolean.TRUE;
        for (Map.Entry<String, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            IAutoMatchTccService autoMatchServiceTcc = TccServiceFactory.getMatchAutoBiz(AutoMatchServiceHelper.getRecedBillType(tAutoMatchInfoParamEntry.getKey()));
            if (autoMatchServiceTcc != null) {
                // The call sits before "&& result" so that every group is locked or released even
                // after an earlier group has failed; swapping the operands would short-circuit the
                // remaining groups.
                result = autoMatchServiceTcc.lockOrRelease(lock, tAutoMatchInfoParamEntry.getValue(), version) && result;
            }
        }
        // An empty list, or no type with a service, counts as success.
        return result;
    }

    /**
     * 更新匹配成功的业务单据
     * @param tAutoMatchInfoParamList 自动匹配参数集合
     * @param autoRecPayBizBillIdSet 自动收付款的业务单据ID集合
     */
    public void updateRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredway, Set<Object> autoRecPayBizBillIdSet) {
        // Items are grouped by transaction detail, then by bill type inside each detail, so one
        // detail can update bills of several types.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        // Collects bill IDs per raw bill type so each type is loaded with one query.
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,
                Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            // The raw type is mapped to an entity name only for the metadata lookup; the result
            // map stays keyed by the raw type, which later lookups rely on.
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(), EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill)));
        }
        for (Map.Entry<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamEntry : tAutoMatchInfoParamMap.entrySet()) {
            Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamEntry.getValue().stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
            for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
                Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());
                for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                    // Bills are shared objects from the map, so when several details hit the same
                    // bill, their updates stack on one in-memory object.
                    DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                    IAutoMatchTccService autoMatchTccService = TccServiceFactory.getMatchAutoBiz(AutoMatchServiceHelper.getRecedBillType(tRecedBillTypeEntry.getKey()));
                    if (autoMatchTccService != null) {
                        // Passes null as the last argument; every change lands on the loaded bill,
                        // which is persisted in the save loop below.
                        autoMatchTccService.update(tRecedBill, tAutoMatchInfoParam, receredway, null);
                    }
                }
            }
        }
        // Saves once per type after all updates, so a bill touched by several details is written a
        // single time with every change.
        for (Map.Entry<String, Map<Long, DynamicObject>> tRecedBillsEntry : tRecedBillsMap.entrySet()) {
            SaveServiceHelper.save(tRecedBillsEntry.getValue().values().toArray(new DynamicObject[0]));
        }
        // 保存botp关联关系
        saveBotpRelation(tAutoMatchInfoParamList);

        //自动收付款，在当前事务提交后以新事务执行
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, true);
        tAutoRecPayMap.entrySet().forEach(tAutoRecPayEntry -> {
            // The bills are taken from the objects already loaded and updated above, captured now
            // for use after commit.
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(tAutoRecPayEntry.getKey()).entrySet().stream()
                    .filter(billEntry -> tAutoRecPayEntry.getValue().contains(billEntry.getKey()))
                    .map(Map.Entry::getValue).toArray(DynamicObject[]::new);
            // Runs after the match transaction commits, in its own new transaction, so a failed
            // receive or pay is logged and rolled back there without undoing the saved match.
            TX.addCommitListener(new CommitListener() {
                public void onCommitted() {
                    TXHandle tx = TX.requiresNew();
                    try {
                        LOGGER.info("匹配,已审核的业务单据auditAutoPayDOList:" + tAutoRecPayEntry.getValue());
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue("isLock", "true");
                        String entityKey = AutoMatchServiceHelper.getRecedBillType(tAutoRecPayEntry.getKey());
                        // A cas_recbill type runs "receivingrec" against the raw type key; every
                        // other type runs "pay" against cas_paybill. The isLock variable is set to
                        // "true" on the operation.
                        TmcOperateServiceHelper.execOperate("cas_recbill".equals(entityKey) ? "receivingrec" : "pay",
                                "cas_recbill".equals(entityKey) ? tAutoRecPayEntry.getKey() : "cas_paybill", dynamicObjects, operateOption);
                        LOGGER.info("===========匹配,已审核的业务单据,执行自动收付款操作成功");
                    } catch (Exception ex) {
                        LOGGER.error("执行自动收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                        tx.markRollback();
                    } finally {
                        tx.close();
                    }
                }
            });
        });
    }

    /**
     * Builds source entity to mapped target type to pairs of transaction detail ID and bill ID,
     * e.g. two bei_intelpay items for cas_paybill bills 7 and 8 from detail 5 give one call with
     * pairs (5,7) and (5,8). Types in mTmcDb use the TMC route, the rest the cas route.
     */
    private static void saveBotpRelation(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        //key ->sourceEntity value->Map<targetEntity,List<Pair<sourceBillId,targetBillId>>>
        Map<String, Map<String, List<Pair<Long, Long>>>> collect = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getSourceEntity,
                        Collectors.groupingBy(info -> AutoMatchServiceHelper.getRecedBillType(info.getRecedBillType()),
                                Collectors.mapping(info -> Pair.of(info.getTransDetailId(), info.getRecedBillId()), Collectors.toList()))));
        collect.forEach((sourceEntity, recedBillPairs) -> recedBillPairs.forEach((recedBillType, pairs) ->
                CasBotpHelper.batchSaveRelation(AutoMatchServiceHelper.mTmcDb.contains(recedBillType) ? DBRouteConst.TMC : DBRouteConst.cas, sourceEntity, recedBillType, pairs)));
    }

    /**
     * 取消匹配成功的业务单据
     * @param tAutoMatchInfoParamList 自动匹配参数集合
     */
    public void cancelRecedBills(List<AutoMatchInfoParam> tAutoMatchInfoParamList, String receredWay, boolean isDeleteWork) {
        // Transaction details are loaded by the grouped IDs, and each loaded detail is then used
        // to find its items in this map.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        List<Long> transDetailIds = new ArrayList<>(tAutoMatchInfoParamMap.keySet());
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet().toArray(),
                EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        Map<Long, DynamicObject> transDetailsMap = Arrays.stream(transDetails).collect(Collectors.toMap(detail -> detail.getLong("id"), detail -> detail));
        //跳过业务单据ID为0的数据
        Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().filter(info -> info.getRecedBillId() != 0L)
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType, Collectors.mapping(AutoMatchInfoParam::getRecedBillId, Collectors.toList())));
        Map<String, Map<Long, DynamicObject>> tRecedBillsMap = new HashMap<>(tRecedBillsIdMap.size());
        for (Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()) {
            String key = AutoMatchServiceHelper.getRecedBillType(tRecedBillsEntry.getKey());
            DynamicObject[] tRecedBills = BusinessDataServiceHelper.load(tRecedBillsEntry.getValue().toArray(), EntityMetadataCache.getDataEntityType(key));
            tRecedBillsMap.put(tRecedBillsEntry.getKey(), Arrays.stream(tRecedBills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill)));
        }
        //智能收付款、非智能收付款单据集合
        List<Long> tHandLinkDetailList = Arrays.stream(transDetails).filter(detail -> detail.getBoolean("ishandlink") || MATCH_RECEIVED_WAY_LIST.contains(detail.getString("receredway")))
                .map(detail -> detail.getLong("id")).collect(Collectors.toList());
        List<Long> tHandMergeDetailList = Arrays.stream(transDetails).filter(detail -> !detail.getBoolean("ishandlink") && RECEIVED_WAY_LIST.contains(detail.getString("receredway")))
                .map(detail -> detail.getLong("id")).collect(Collectors.toList());

        // Without isDeleteWork nothing is deleted: e.g. a non-hand-linked HANDMERGE detail moves
        // from the delete list to the revert list and has its bill reverted instead.
        if (!isDeleteWork) {
            tHandLinkDetailList.addAll(tHandMergeDetailList);
            tHandMergeDetailList.clear();
        }
        //自动收付款的单据
        Set<Object>  autoRecPayBizBillIdSet = new HashSet<>();
        if(isDeleteWork){
            // Picks by receiving way alone, ignoring ishandlink, so hand-linked rule or hand
            // details also get same-name transfer handling before the bills are reverted.
            List<DynamicObject> receredWayCollect = Arrays.asList(transDetails).stream().filter(detail -> RECEIVED_WAY_LIST.contains(detail.getString("receredway"))).collect(Collectors.toList());
            dealCancleRuleSameNameTrans(tAutoMatchInfoParamList, receredWayCollect);
        }
        //1、智能收付款、非智能收付款的单据进行数据处理
        for (Long tHandLinkDetailid : tHandLinkDetailList) {
            DynamicObject transDetail = transDetailsMap.get(tHandLinkDetailid);
            List<AutoMatchInfoParam> autoMatchInfoParams = tAutoMatchInfoParamMap.get(tHandLinkDetailid);
            // For a detail that auto-received or auto-paid, all its bill IDs are recorded so the
            // receipt or payment can be cancelled after commit.
            if (transDetail.getBoolean("autorecorpay")) {
                autoRecPayBizBillIdSet.addAll(autoMatchInfoParams.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet()));
            }
            doHandLinkDetail(autoMatchInfoParams, tRecedBillsMap, transDetail, transDetailIds, receredWay);
        }
        //2、手工合并的单据进行删除动作
        if (!tHandMergeDetailList.isEmpty()) {
            doDeleteBills(tHandMergeDetailList);
        }

        //3、自动收付款
        Map<String, List<Long>> tAutoRecPayMap = AutoMatchServiceHelper.getAutoRecPayMap(autoRecPayBizBillIdSet, tRecedBillsMap, false);
        tAutoRecPayMap.forEach((recedBillType, billIds) -> {
            // recedBillType is a raw key from tRecedBillsMap, and the bills are taken from the
            // objects already reverted and saved in step 1.
            DynamicObject[] dynamicObjects = tRecedBillsMap.get(recedBillType).entrySet().stream()
                    .filter(billEntry -> billIds.contains(billEntry.getKey())).map(Map.Entry::getValue).toArray(DynamicObject[]::new);
            TX.addCommitListener(new CommitListener() {
                @Override
                public void onCommitted() {
                    TXHandle tx = TX.requiresNew();
                    try {
                        //cas_recbill、cas_paybill
                        LOGGER.info("匹配,已收付款的业务单据auditAutoPayDOList:" + billIds);
                        // Compares the raw type, not the mapped one: only the raw key cas_recbill
                        // runs "cancelrec", and any other type runs "cancelpay" on cas_paybill.
                        // Failures are logged and rolled back in the new transaction only.
                        TmcOperateServiceHelper.execOperate("cas_recbill".equals(recedBillType) ? "cancelrec" : "cancelpay",
                                "cas_recbill".equals(recedBillType) ? recedBillType : "cas_paybill", dynamicObjects, OperateOption.create());
                        LOGGER.info("===========匹配,已收付款的业务单据,执行自动取消收付款操作成功");
                    } catch (Exception ex) {
                        LOGGER.error("执行自动取消收付款操作异常：" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                        tx.markRollback();
                    } finally {
                        tx.close();
                    }
                }
            });
        });
    }

    /**
     * Deletes, through the "deletework" operation, every bill listed in the recedbillentry rows of
     * the given details. It returns at once for an empty or null list.
     */
    private void doDeleteBills(List<Long> ids) {
        if (EmptyUtil.isEmpty(ids)) {
            return;
        }
        List<Long> billIds = new ArrayList<>(8);
        // Reloads the details instead of reusing the caller's copies, so the bill entries read
        // here are the stored ones.
        DynamicObject[] details = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject detail : details) {
            for (DynamicObject dynamicObject : detail.getDynamicObjectCollection("recedbillentry")) {
                // A bill listed under several details is handled once; the list is checked before
                // adding, and the ID is added even when the bill turns out not to exist.
                if (billIds.contains(dynamicObject.getLong("e_recedbillid"))) {
                    continue;
                }
                billIds.add(dynamicObject.getLong("e_recedbillid"));
                // Checks existence first, so bills already deleted elsewhere are skipped rather
                // than passed to the delete operation.
                boolean isExists = QueryServiceHelper.exists(getEntityNameByString(dynamicObject.getString("e_recedbilltype")) , dynamicObject.getLong("e_recedbillid"));
                if (isExists) {
                    OperateServiceHelper.execOperate("deletework",
                            getEntityNameByString(dynamicObject.getString("e_recedbilltype")),
                            new Object[]{dynamicObject.getLong("e_recedbillid")}, OperateOption.create());
                }
            }
        }
    }

    /**
     * Maps the four payment-bill variants to cas_paybill, e.g. "cas_paybill_cash" gives
     * "cas_paybill"; any other name, null included, comes back unchanged.
     */
    String getEntityNameByString(String name) {
        List<String> paysByBillEntity = new ArrayList<>(
                Arrays.asList("cas_paybill_synonym","cas_paybill_spanmainpart","cas_paybill_cash","cas_paybill_dcep"));
        if (paysByBillEntity.contains(name)) {
            return "cas_paybill";
        }
        return name;
    }

    /**
     * 处理智能收付款和非智能类型的单据
     * @param tAutoMatchInfoParamList 自动匹配参数集合
     * @param tRecedBillsMap 业务单据
     * @param transDetail 交易明细
     * @param transDetailIds 本次取消匹配的交易明细ID集合
     */
    private void doHandLinkDetail(List<AutoMatchInfoParam> tAutoMatchInfoParamList, Map<String, Map<Long, DynamicObject>> tRecedBillsMap, DynamicObject transDetail,
                                  List<Long> transDetailIds, String receredWay) {
        // Per bill type, each matched bill is updated, then the type's bills are saved in one
        // call.
        // Items without a bill (ID 0) are skipped, as the loader skips them.
        Map<String, List<AutoMatchInfoParam>> tRecedBillTypeMap = tAutoMatchInfoParamList.stream().filter(info -> info.getRecedBillId() != 0L)
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType));
        for (Map.Entry<String, List<AutoMatchInfoParam>> tRecedBillTypeEntry : tRecedBillTypeMap.entrySet()) {
            Map<Long, DynamicObject> tRecedBillsFromDBMap = tRecedBillsMap.get(tRecedBillTypeEntry.getKey());
            List<DynamicObject> billList = new ArrayList<>(10);
            // Exchange bills skip all bank check flag and amount handling below; their matched
            // amount is reset from the transaction detail instead.
            boolean isExchangeBill = "cas_exchangebill".equals(tRecedBillTypeEntry.getKey());
            // A bill type counts as carrying a bank check flag if its metadata has a bankcheckflag
            // or bankcheckflag_tag property; types in mTmcDb are forced to true.
            boolean haveBankcheckflag = EntityMetadataCache.getDataEntityType(AutoMatchServiceHelper.getRecedBillType(tRecedBillTypeEntry.getKey())).getProperties().stream().anyMatch(property ->
                    "bankcheckflag".equals(property.getName())|| "bankcheckflag_tag".equals(property.getName()));
            if (AutoMatchServiceHelper.mTmcDb.contains(tRecedBillTypeEntry.getKey())) {
                //资金库中的单据按存在核对标识处理
                haveBankcheckflag = true;
            }
            // An empty map for types without entry-level matching makes the entry branch below
            // never run for them.
            Map<String, String> tBillField = getBillField(tRecedBillTypeEntry.getKey());
            for (AutoMatchInfoParam tAutoMatchInfoParam : tRecedBillTypeEntry.getValue()) {
                // Asks the type's own implementation whether the flag came from this module; types
                // without one yield false, so their flags are always cleared here.
                Boolean isFromBei = bankCheckFlagIsFrom(tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getRecedBillId());
                DynamicObject tRecedBill = tRecedBillsFromDBMap.get(tAutoMatchInfoParam.getRecedBillId());
                billList.add(tRecedBill);
                //换汇单据的匹配金额就是交易明细的金额
                if (isExchangeBill) {
                    MatchAmountDealHelper.matchExchangeBill(tRecedBill, transDetail);
                    AutoMatchServiceHelper.cancelExchangeBill(tRecedBill, tAutoMatchInfoParam.getTraceType(),tAutoMatchInfoParam.getBankCheckFlag(), tAutoMatchInfoParam.getBizDate());
                } else {
                    // Compares ignoring case, and a null receredway counts as not BEIPAY.
                    boolean notBeiPay = !ReceredWayEnum.BEIPAY.getValue().equalsIgnoreCase(transDetail.getString("receredway"));
                    // Entry-level handling needs both an entry-matched type and a non-zero entry
                    // ID; if the entry is missing, only an error is logged and the bill-level
                    // steps below still run.
                    if (tBillField.containsKey(tRecedBillTypeEntry.getKey())
                            && tAutoMatchInfoParam.getRecedBillEntryId() != 0L) {
                        //按分录匹配的单据，找到对应的分录
                        DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection(tBillField.get(tRecedBillTypeEntry.getKey()))
                                .stream().filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
                        if (tRecedBillEntry == null) {
                            LOGGER.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                        } else {
                            // The false argument writes "0" to the match result, and only when the
                            // receiving way is auto match.
                            updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, tRecedBillEntry, transDetail.getString("receredway"), false);

                            if (haveBankcheckflag && !isFromBei) {
                                //分录上的银行核对标识字段
                                String bankcheckflag = tBillField.get(tBillField.get(tRecedBillTypeEntry.getKey()));
                                if (Arrays.asList("cas_agentpaybill", "fca_transupbill", "fca_transdownbill").contains(tRecedBillTypeEntry.getKey()) && notBeiPay) {
                                    // dealBankcheckflag combines the entry's stored flag with this
                                    // item's flag, and the result passed through getbankcheckBill
                                    // is written back to the entry.
                                    tRecedBillEntry.set(bankcheckflag, AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(tRecedBillEntry.getString(bankcheckflag), tAutoMatchInfoParam.getBankCheckFlag()), "", 50));
                                }
                            }
                        }
                    }
                    // Updates the bill header for every non-exchange item, whether or not an entry
                    // was found.
                    updateRecedBillWithReceredWay(tRecedBillTypeEntry.getKey(), tRecedBill, null, transDetail.getString("receredway"), false);

                    if (haveBankcheckflag && !isFromBei) {
                        String bankcheckBill = "";
                        // The header flag field depends on the type: ifm_transhandlebill uses
                        // beibankcheckflag, otherwise bankcheckflag_tag when present, else
                        // bankcheckflag. In the tag case both fields are rewritten from the tag's
                        // old value.
                        if ("ifm_transhandlebill".equals(tRecedBillTypeEntry.getKey())) {
                            bankcheckBill = tRecedBill.getString("beibankcheckflag");
                            tRecedBill.set("beibankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 1024));
                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(property -> "bankcheckflag_tag".equals(property.getName()))) {
                            bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                            tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 0));
                            tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 255));
                        } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(property -> "bankcheckflag".equals(property.getName()))) {
                            bankcheckBill = tRecedBill.getString("bankcheckflag");
                            tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(AutoMatchServiceHelper.dealBankcheckflag(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag()), "", 255));
                        }
                        // Agent pay, receipt and payment bills also keep one bankcheckentity row
                        // per flag; rows for this item's flags are removed unless the detail was
                        // paid through BEIPAY.
                        if (Arrays.asList(SourceBillTypeEnum.AGENTPAYBILL.getValue(), SourceBillTypeEnum.RECBILL.getValue(), SourceBillTypeEnum.PAYBILL.getValue()).contains(AutoMatchServiceHelper.getRecedBillType(tRecedBillTypeEntry.getKey())) && notBeiPay) {
                            //移除本次匹配的银行核对标识分录
                            String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
                            DynamicObjectCollection dynamicObjectCollection = tRecedBill.getDynamicObjectCollection("bankcheckentity");
                            if(!EmptyUtil.isEmpty(matchBankCheckFlag)){
                                // The item's flag may list several values separated by commas:
                                // e.g. "A,b" removes rows whose ebankcheckflag is "a", "A", "b" or
                                // "B".
                                String[] split = matchBankCheckFlag.split(",");
                                for (String strFlag : split) {
                                    List<DynamicObject> eBankCheckFlag = dynamicObjectCollection.stream().filter(bankCheckEntry ->
                                                    strFlag.equalsIgnoreCase(bankCheckEntry.getString("ebankcheckflag")))
                                            .collect(Collectors.toList());
                                    dynamicObjectCollection.removeAll(eBankCheckFlag);
                                }
                            }
                        }
                    }
                    // Reverses the matched amount on the bill, or on the matched entry when the
                    // entry ID is non-zero, using the business type derived from the item's source
                    // entity.
                    MatchAmountDealHelper.dealCancelMatchInfo(AutoMatchServiceHelper.getBunessType(tAutoMatchInfoParam.getSourceEntity()), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId(), tRecedBill);
                }
                // Applies to every bill type, exchange bills included, whenever the entity defines
                // this field.
                String filedName = "acttradedate";
                if(tRecedBill.getDataEntityType().getProperties().stream().anyMatch(property -> (filedName.equals(property.getName())))){
                    tRecedBill.set(filedName, tAutoMatchInfoParam.getBizDate());
                }
                if("cas_agentpaybill".equals(tRecedBillTypeEntry.getKey())){
                    DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
                    for (DynamicObject bill : entry) {
                        // Only agent pay entries whose match flag is not NONE get the payment
                        // time, so unmatched entries keep their own.
                        if(!AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag"))){
                            bill.set("e_paytime",tAutoMatchInfoParam.getBizDate());
                        }
                    }
                }
                // Receives every detail ID in this cancel, not only this detail's, when
                // recomputing the bill's matched amount.
                AutoMatchHelper.initMatchAmountInCancelMatch(transDetailIds, tRecedBill);
            }
            // One save per bill type after all its items; a bill matched by several items of this
            // detail is added to the list once per item.
            if (!billList.isEmpty()) {
                SaveServiceHelper.save(billList.toArray(new DynamicObject[0]));
            }
        }

        // inTmcDb keeps raw keys in mTmcDb, while inCasDb keeps mapped types not in mTmcDb, so the
        // two arrays are built on different forms of the type name.
        String[] inTmcDb = tRecedBillsMap.keySet().stream()
                .filter(AutoMatchServiceHelper.mTmcDb::contains).toArray(String[]::new);
        String[] inCasDb = tRecedBillsMap.keySet().stream().map(t -> AutoMatchServiceHelper.getRecedBillType(t))
                .filter(type -> !AutoMatchServiceHelper.mTmcDb.contains(type)).toArray(String[]::new);
        tAutoMatchInfoParamList.stream().forEach(item -> {
            // When the counts differ, some loaded type falls outside the cas array, so TMC-route
            // relations are also deleted. Both checks cover every type loaded in this cancel, not
            // just this detail's.
            if (tRecedBillsMap.size() != inCasDb.length) {
                // Runs once per item, so a detail with several items has its relations deleted
                // repeatedly.
                CasBotpHelper.deleteRation(DBRouteConst.TMC, item.getTransDetailId(), false, inTmcDb);
            }
            if (inCasDb.length > 0) {
                CasBotpHelper.deleteRation(DBRouteConst.cas, item.getTransDetailId(), false, inCasDb);
            }
        });
    }

    /**
     * Returns true only when the bill's type, after mapping, is one of five known types and that
     * type's implementation reports the flag came from this module; any other type yields false.
     */
    private Boolean bankCheckFlagIsFrom(String entityName,Long id){
        Boolean isFromBei = Boolean.FALSE;
        entityName  = AutoMatchServiceHelper.getRecedBillType(entityName);
        if(SourceBillTypeEnum.AGENTPAYBILL.getValue().equalsIgnoreCase(entityName)){
            IBankCheckFlagFromBei instance = AgentBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        else if(SourceBillTypeEnum.PAYBILL.getValue().equalsIgnoreCase(entityName)){
            IBankCheckFlagFromBei instance = PayBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        else if(SourceBillTypeEnum.TRANSDOWNBILL.getValue().equalsIgnoreCase(entityName)){
            IBankCheckFlagFromBei instance = TransDownBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        else if(SourceBillTypeEnum.TRANSUPBILL.getValue().equalsIgnoreCase(entityName)){
            IBankCheckFlagFromBei instance = TransUpBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        else if(SourceBillTypeEnum.TRANSHANDLEBILL.getValue().equalsIgnoreCase(entityName)){
            IBankCheckFlagFromBei instance = TransHandleBankCheckFlagImpl.getInstance();
            isFromBei = instance.bankCheckFlagFromBei(id);
        }
        return isFromBei;
    }

    /**
     * Groups the chosen details by the source entity of their items: bei_intelpay details are
     * handled against cas_paybill and bei_intelrec against cas_recbill, and other source entities
     * are ignored.
     */
    private void dealCancleRuleSameNameTrans(List<AutoMatchInfoParam> tAutoMatchInfoParamList, List<DynamicObject> receredWayCollect) {

        Map<String, Set<Long>> tSourceEntityMap = tAutoMatchInfoParamList.stream().collect(Collectors.groupingBy(AutoMatchInfoParam::getSourceEntity,
                Collectors.mapping(AutoMatchInfoParam::getTransDetailId, Collectors.toSet())));
        for (Map.Entry<String, Set<Long>> tSourceEntityEntry : tSourceEntityMap.entrySet()) {
            List<DynamicObject> collect = receredWayCollect.stream()
                    .filter(detail -> tSourceEntityEntry.getValue().contains(detail.getLong("id"))).collect(Collectors.toList());
            if (collect.isEmpty()) {
                continue;
            }
            if ("bei_intelpay".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_paybill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            } else if ("bei_intelrec".equals(tSourceEntityEntry.getKey())) {
                try {
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans start");
                    DealTheSameNameTransHelper.dealCancleRuleSameNameTrans(collect, "cas_recbill");
                    LOGGER.info("beginOperationTransaction dealCancleRuleSameNameTrans end");
                } catch (Exception ex) {
                    LOGGER.error("同名转账异常" + ExceptionUtils.getExceptionStackTraceMessage(ex));
                }
            }
        }
    }

    /**
     * 获取单据匹配交易明细的分录字段
     * @param billtype 业务单据类型
     * @return 单据匹配交易明细的分录字段
     */
    private Map<String, String> getBillField(String billtype) {
        // Holds two keys: bill type to entry collection, and entry collection to its bank check
        // flag field. Trans up and down bills give "entrys" and "bankcheckflag", agent pay bills
        // "entry" and "e_bankcheckflag", and every other type an empty map.
        Map<String, String> tBillField = new HashMap<>(1);
        if ("fca_transupbill".equals(billtype)
                || "fca_transdownbill".equals(billtype)) {
            tBillField.put(billtype, "entrys");
            tBillField.put("entrys", "bankcheckflag");
        } else if ("cas_agentpaybill".equals(billtype)) {
            tBillField.put(billtype, "entry");
            tBillField.put("entry","e_bankcheckflag");
        }
        return tBillField;
    }

    /**
     * 根据收款方式及业务单据类型更新业务单的匹配结果
     * @param tRecedBillType 业务单据类型
     * @param tRecedBillEntry 业务单据分录
     * @param receredway 收款方式
     */
    private void updateRecedBillWithReceredWay(String tRecedBillType, DynamicObject tRecedBill, DynamicObject tRecedBillEntry, String receredway, boolean notCancel) {
        // Acts only for the auto match receiving way. Agent pay bills set the header and the given
        // entry, trans up and down bills only the entry; true writes "1" and false "0", and every
        // caller here passes false.
        if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            if ("cas_agentpaybill".equals(tRecedBillType)) {
                if (notCancel) {
                    tRecedBill.set("matchresult", "1");
                } else {
                    tRecedBill.set("matchresult", "0");
                }
                if (tRecedBillEntry != null) {
                    if (notCancel) {
                        tRecedBillEntry.set("e_matchresult", "1");
                    } else {
                        tRecedBillEntry.set("e_matchresult", "0");
                    }
                }
            } else if ("fca_transupbill".equals(tRecedBillType)
                    || "fca_transdownbill".equals(tRecedBillType)) {
                if (tRecedBillEntry != null) {
                    if (notCancel) {
                        tRecedBillEntry.set("matchresult", "1");
                    } else {
                        tRecedBillEntry.set("matchresult", "0");
                    }
                }
            }
        }
    }
}
