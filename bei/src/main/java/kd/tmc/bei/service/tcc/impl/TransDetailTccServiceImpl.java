/*
 * Runs the lock, confirm and cancel steps for matching bank transaction details
 * (bei_transdetail_cas, table t_bei_transdetail) to receipt and payment bills. lockOrRelease
 * claims or releases rows with SQL that moves freceredtype between '0', '1' and '3', and it stamps
 * or clears fversion with the transaction version. update marks the loaded rows ACCOUNTED and
 * copies match data from tComParam onto them. cancel resets those rows, plus any rows that share
 * their hand-merged bill numbers, to Pending, and refills rulename by running rule matching again.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.BeiHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.enums.MatchStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 交易明细匹配 tcc
 */

public class TransDetailTccServiceImpl implements IAutoMatchTccService {
    private static final Log LOGGER = LogFactory.getLog(TransDetailTccServiceImpl.class);

    /*
     * lock
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransDetailTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);
        String tUpdateSql = "";
        // Each statement is guarded by the expected freceredtype and fversion, so a row held under
        // another version or in another state is left unchanged.
        if (TccLockEnum.TRY== lock) {
            // TRY: a row in state '0' with a blank version becomes '1' and is stamped with this
            // version.
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='0' and fversion=' ' and fid=?";
        } else if (TccLockEnum.CANCEL == lock) {
            // CANCEL returns only the rows still in '1' under this version to '0'.
            tUpdateSql = "update t_bei_transdetail set freceredtype='0',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        } else if (TccLockEnum.CONFIRM == lock) {
            // CONFIRM only clears the stamp; update writes the matched state through the entity.
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_TRY == lock) {
            // REVERSE_TRY claims rows from state '3' instead of '0'.
            tUpdateSql = "update t_bei_transdetail set freceredtype='1',fversion=? where freceredtype='3' and fversion=' ' and fid=?";
        } else if (TccLockEnum.REVERSE_CONFIRM == lock) {
            tUpdateSql = "update t_bei_transdetail set fversion=' ' where  fversion=? and fid=?";
        } else if (TccLockEnum.REVERSE_CANCEL == lock) {
            tUpdateSql = "update t_bei_transdetail set freceredtype='3',fversion=' ' where freceredtype ='1' and fversion=? and fid=?";
        }
        // The set sends each detail id once: match infos for ids 10, 10 and 11 give the two
        // parameter rows {version, 10} and {version, 11}.
        Set<Long> billIdSet = tAutoMatchInfoParamList.stream().map(o-> o.getTransDetailId()).collect(Collectors.toSet());
        List<Object[]> paramList = billIdSet.stream().map(o -> new Object[]{version, o}).collect(Collectors.toList());
        return AutoMatchServiceHelper.executeBatchSql("bei_transdetail_cas", tUpdateSql, paramList);
    }

    /*
     * 确认
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam  tComParam) {
        // Uses the whole batch held in tComParam; the tRecedBill and tAutoMatchInfoParam arguments
        // are not read here.
        List<AutoMatchInfoParam> tAutoMatchInfoParamList = AutoMatchServiceHelper.getAutoMatchInfoList(tComParam);
        // May be null, which leaves the map below empty and autorecorpay unset.
        Set<Object> autoRecPayBizBillIdSet = (Set<Object>) tComParam.get("autoRecPayBizBillId");
        Map<String, List<Long>> tAutoRecPayMap = getAutoRecPayMap(autoRecPayBizBillIdSet,tAutoMatchInfoParamList);
        Map<Object, String> tRuleNameMap = getRuleNameMap(tComParam);
        // Grouping by detail id loads each detail once, even when it matches several bills.
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet()
                        .toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        for (DynamicObject detail : transDetails) {
            // A detail id that is absent from the rule map gets a null rulename.
            updateTransDetail(true, detail, receredway, tRuleNameMap.get(detail.getLong("id")));
            tAutoMatchInfoParamMap.get(detail.getLong("id")).forEach(item -> {
                // Set only when the bill id is among the audited ids found for its bill type.
                if (tAutoRecPayMap.containsKey(item.getRecedBillType()) && tAutoRecPayMap.get(item.getRecedBillType()).contains(item.getRecedBillId())) {
                    detail.set("autorecorpay","1");
                }
                // When a detail has several items, the last item's bank check flag wins.
                if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
                    detail.set("bankcheckflag",item.getBankCheckFlag());
                }
                AutoMatchHelper.setRecedBillEntry(detail, item.getRecedBillType(),
                        item.getRecedBillNumber(), item.getRecedBillId(), item.getRecedBillEntryId(), item.getTraceType(), item.getAmount());
            });
        }
        SaveServiceHelper.save(transDetails);
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        LOGGER.info("TransDetailTccServiceImpl cancel");
        Map<Long, List<AutoMatchInfoParam>> tAutoMatchInfoParamMap = tAutoMatchInfoParamList.stream()
                .collect(Collectors.groupingBy(AutoMatchInfoParam::getTransDetailId));
        DynamicObject[] transDetails = BusinessDataServiceHelper.load(tAutoMatchInfoParamMap.keySet()
                .toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
        // Bill numbers are taken from HANDMERGE rows before the reset loop, because that loop
        // clears receredway and deletes the bill entries.
        List<String> recedbillnumberSet = AutoMatchHelper.getRecedBillNumber(Arrays.stream(transDetails).filter(dataEntity -> ReceredWayEnum.HANDMERGE.getValue().equals((dataEntity.getString("receredway")))).toArray(DynamicObject[]::new));
        for (DynamicObject detail : transDetails) {
            // Resets with the row's own receredway, so AUTOMATCH rows get smartmatch set back to
            // UNSMARTMATCH.
            updateTransDetail(false, detail, detail.getString("receredway"), null);
        }
        List<DynamicObject> detailList = new ArrayList<>(Arrays.asList(transDetails));
        if (BeiHelper.isNotEmpty(recedbillnumberSet) && !recedbillnumberSet.isEmpty()) {
            QFilter idQf = new QFilter("id", "not in", tAutoMatchInfoParamMap.keySet());
            // Finds other details outside this batch whose bill entries carry one of those bill
            // numbers, reading only the listed fields.
            DynamicObject[] sameBillDetails = BusinessDataServiceHelper.load("bei_transdetail_cas", "id,recedbilltype,recedbillnumber,receredtype,isreced," +
                            "receredway,ishandlink,autorecorpay,rulename,smartmatch,iskdretflag," + AutoMatchHelper.getMatchFieldStringKeys(),
                    new QFilter[]{new QFilter("recedbillentry.e_recedbillnumber", "in", recedbillnumberSet), idQf});
            if (!EmptyUtil.isEmpty(sameBillDetails)) {
                // Reloads them by primary key with the full entity type, so the reset and the save
                // act on whole objects.
                DynamicObject[] details = BusinessDataServiceHelper.load(Arrays.stream(sameBillDetails).map(DataEntityBase::getPkValue).toArray(), EntityMetadataCache.getDataEntityType("bei_transdetail_cas"));
                if (details.length > 0) {
                    for (DynamicObject detail : details) {
                        updateTransDetail(false, detail, detail.getString("receredway"), null);
                    }
                    detailList.addAll(Arrays.asList(details));
                }
            }
        }
        // Rule matching runs again over every reset row, from the batch and pulled in, to get each
        // row's new rule name; rows with no result get null.
        List<MatchResultBean> matchResultBeanList = RecPayRuleMatchUtil.match(detailList.stream().map(DataEntityBase::getPkValue).toArray());
        Map<Object, String> matchResultMap = matchResultBeanList.stream().collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName,(k, v) -> v));
        for (DynamicObject detail : detailList) {
            detail.set("rulename", matchResultMap.get(detail.getPkValue()));
        }
        SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
    }

    /**
     * isDoExecute true marks the row matched; false resets it and deletes its bill entries. On
     * reset, isreced is cleared only for rows that were not hand-linked, so ishandlink must be
     * read before it is set to false. AUTOMATCH changes smartmatch on both paths, while
     * iskdretflag for BEIPAY is set on match and left as it was on reset.
     */
    private static void updateTransDetail(boolean isDoExecute, DynamicObject detail, String receredway, String rulename) {
        if (isDoExecute) {
            detail.set("receredtype", ReceredtypeEnum.ACCOUNTED.getValue());
            detail.set("receredway", receredway);
            detail.set("rulename", rulename);
        } else {
            if (!detail.getBoolean("ishandlink")) {
                detail.set("isreced", false);
            }
            detail.set("receredtype", ReceredtypeEnum.Pending.getValue());
            detail.set("ishandlink", false);
            detail.set("receredway", null);
            detail.set("recedbillnumber", null);
            detail.set("rulename", null);
            detail.set("autorecorpay", "0");
            AutoMatchHelper.deleteRecedBillEntry(detail);
        }
        if (ReceredWayEnum.HANDMATCH.getValue().equals(receredway)) {
            if (isDoExecute) {
                detail.set("ishandlink", true);
            }
        } else if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
            if (isDoExecute) {
                detail.set("smartmatch", MatchStatusEnum.SMARTMATCH.getValue());
            } else {
                detail.set("smartmatch", MatchStatusEnum.UNSMARTMATCH.getValue());
            }
        } else if (ReceredWayEnum.BEIPAY.getValue().equals(receredway)) {
            if (isDoExecute) {
                detail.set("iskdretflag", "1");
            }
        }
    }

    /**
     * Maps each bill type, as given in the match infos, to the bill ids in autoRecPayBizBillIdSet
     * that have AUDIT status. For example, type cas_paybill_cash with ids 5 and 6 queries
     * cas_paybill; if only 5 is audited, the entry is cas_paybill_cash → [5]. Types that don't
     * fold into cas_paybill or cas_recbill get no entry.
     */
    private static Map<String, List<Long>> getAutoRecPayMap(Set<Object> autoRecPayBizBillIdSet,List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
        Map<String, List<Long>> tAutoRecPayMap = new HashMap<>(2);
        if(autoRecPayBizBillIdSet!=null){
            Map<String, List<Long>> tRecedBillsIdMap = tAutoMatchInfoParamList.stream().filter(o1 -> autoRecPayBizBillIdSet.contains(o1.getRecedBillId()))
                    .collect(Collectors.groupingBy(AutoMatchInfoParam::getRecedBillType,Collectors.mapping(AutoMatchInfoParam::getRecedBillId,Collectors.toList())));
            for(Map.Entry<String, List<Long>> tRecedBillsEntry : tRecedBillsIdMap.entrySet()){
                String key = getRecedBillType(tRecedBillsEntry.getKey());
                if (!Arrays.asList("cas_paybill", "cas_recbill").contains(key)) {
                    continue;
                }
                DynamicObjectCollection tRecedBills = QueryServiceHelper.query(key, "id",
                        new QFilter("id", "in", tRecedBillsEntry.getValue()).and("billstatus", "=", BillStatusEnum.AUDIT.getValue()).toArray());
                tAutoRecPayMap.put(tRecedBillsEntry.getKey(),tRecedBills.stream().map(o1->o1.getLong("id")).collect(Collectors.toList()));
            }
        }
        return tAutoRecPayMap;
    }

    /**
     * Folds the four payment bill variants into cas_paybill; any other key comes back unchanged.
     */
    private static String getRecedBillType(String key) {
        if (Arrays.asList("cas_paybill_synonym", "cas_paybill_cash", "cas_paybill_spanmainpart", "cas_paybill_dcep").contains(key)) {
            return "cas_paybill";
        }
        return key;
    }

    /**
     * Skips a null value and the literal string null. A value that is not a map fails the cast, is
     * logged, and leaves the map empty, so every rulename becomes null.
     */
    private static Map<Object, String> getRuleNameMap(CommonParam tComParam){
        Map<Object, String> tRuleNameMap = new HashMap(0);
        try {
            Object rulename = tComParam.get("rulename");
            if(!"null".equals(rulename) && rulename != null){
                tRuleNameMap.putAll((Map<Object, String> )rulename);
            }
        } catch (Exception e) {
            LOGGER.error("获取getRuleNameMap：" + ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return tRuleNameMap;
    }

}
