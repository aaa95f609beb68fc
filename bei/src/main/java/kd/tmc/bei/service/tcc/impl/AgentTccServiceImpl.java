/*
 * Locking and match-update logic for agent pay bills (代发单, cas_agentpaybill). lockOrRelease splits
 * the items into those with an entry id, locked per entry row, and those without, locked per bill
 * head, and runs one parameterised UPDATE per distinct id that sets or clears the version and
 * pre-flag columns. update merges bank check codes into the bill, applies the matched amount
 * through MatchAmountDealHelper to the whole bill or one entry, then moves trade dates forward and
 * sets the match result. cancel does nothing.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.enums.AutoMatchFlagEnum;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AgentTccServiceImpl implements IAutoMatchTccService {
    private static final Log LOGGER = LogFactory.getLog(AgentTccServiceImpl.class);
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("AgentTccServiceImpl,isLock:{},tAutoMatchInfoParamList:{},version:{}",lock,tAutoMatchInfoParamList,version);
        //按照分录统计并锁定代发单数据
        List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        String tUpdateSql;
        boolean result = true;
        if(!collectInEntry.isEmpty()){
            // The statement is picked from the first item of the group and reused for every id in
            // it.
            tUpdateSql = getUpdateSql(collectInEntry.get(0),lock);

            // Collecting into a set means each entry row is updated once even if several items
            // point to it.
            Set<Long> billIdSet = collectInEntry.stream().map(AutoMatchInfoParam::getRecedBillEntryId).collect(Collectors.toSet());

            // Version comes first and id second to fill the two placeholders in every statement
            // from getUpdateSql.
            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[] {version,id }).collect(Collectors.toList());

            result = AutoMatchServiceHelper.executeBatchSql("cas_agentpaybill", tUpdateSql, paramList);
        }
        //按照单据统计并锁定代发单数据
        List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if(!collectInHead.isEmpty()){
            tUpdateSql = getUpdateSql(collectInHead.get(0),lock);

            Set<Long> billIdSet = collectInHead.stream().map(AutoMatchInfoParam::getRecedBillId).collect(Collectors.toSet());

            List<Object[]> paramList = billIdSet.stream().map(id -> new Object[] {version,id }).collect(Collectors.toList());

            // Both groups run even if the entry group already failed; the result is true only when
            // both batches report success.
            return AutoMatchServiceHelper.executeBatchSql("cas_agentpaybill", tUpdateSql, paramList) && result;
        }
        // With no head items, the entry items' result stands; an empty list counts as a success.
        return result;
    }

    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam,String receredway,CommonParam tComParam) {
        // 标记新增的银行对账码
        String matchBankCheckFlag = tAutoMatchInfoParam.getBankCheckFlag();
        DynamicObjectCollection bankCheckEntity = tRecedBill.getDynamicObjectCollection("bankcheckentity");
        if (!EmptyUtil.isEmpty(matchBankCheckFlag)) {
            String bankCheckFlagTag = tRecedBill.getString("bankcheckflag_tag");
            tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankCheckFlagTag, tAutoMatchInfoParam.getBankCheckFlag(),255));
            tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(bankCheckFlagTag, tAutoMatchInfoParam.getBankCheckFlag(),0));
            // Codes are comma separated; a code is added only if no row holds it yet, so "A,B"
            // with A present adds just B, and "A,A" adds one row because the first addNew is seen
            // by the second check.
            String[] split = matchBankCheckFlag.split(",");
            for (String strFlag : split) {
                if (bankCheckEntity.stream()
                        .noneMatch(o -> Objects.equals(o.getString("ebankcheckflag"), strFlag))) {
                    DynamicObject dynamicObject = bankCheckEntity.addNew();
                    dynamicObject.set("ebankcheckflag", strFlag);
                }
            }
        }

        DynamicObject tRecedBillEntry;
        Date tBizDate;

        // Without an entry id the amount is applied to the whole bill with entry id 0, and
        // matchresult is set only for the auto-match way.
        if (EmptyUtil.isEmpty(tAutoMatchInfoParam.getRecedBillEntryId())) {
            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), 0);
            tBizDate = tAutoMatchInfoParam.getBizDate();

            // 未指定分录时，按整单更新交易日期
            updateAgentPayBill(tRecedBill, null, tBizDate);

            if (ReceredWayEnum.AUTOMATCH.getValue().equals(receredway)) {
                tRecedBill.set("matchresult", "1");
            }
            return;
        }
        tRecedBillEntry = tRecedBill.getDynamicObjectCollection("entry").stream()
                .filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
        // The bill-level bank check changes made above are kept even though this item is dropped.
        if (tRecedBillEntry == null) {
            LOGGER.error("单据编号："+tRecedBill.getString("billno") +"，不存在ID为“"+tAutoMatchInfoParam.getRecedBillEntryId()+"”的分录，该数据将会被舍弃！");
            return;
        }

        MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId());
        tBizDate = tAutoMatchInfoParam.getBizDate();
        String bankcheckflag = "e_bankcheckflag";
        tRecedBillEntry.set(bankcheckflag, AutoMatchServiceHelper.getbankcheckBill(tRecedBillEntry.getString(bankcheckflag),tAutoMatchInfoParam.getBankCheckFlag(),50));

        // 按分录匹配时同时更新该分录的e_paytime字段
        updateAgentPayBill(tRecedBill, tRecedBillEntry, tBizDate);
        // Unlike the whole-bill path, matching by entry sets the result flags regardless of
        // receredway.
        tRecedBill.set("matchresult", "1");
        tRecedBillEntry.set("e_matchresult", "1");
    }

    /**
     * No business data changes on cancel; releasing the rows is done through lockOrRelease.
     */
    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {
    }
    /**
     * TRY claims only rows with a blank version, match flag 0 or 2 and pre-flag 0; every other
     * lock value, REVERSE_TRY included, takes the release statement, which clears only rows
     * carrying this version with pre-flag 1.
     */
    private String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, TccLockEnum lock) {
        String updateSql;
        if (TccLockEnum.TRY == lock) {
            if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                updateSql = "UPDATE t_cas_agentpaybillentry_e set fversion=?,fentryispreflag='1' where fversion=' ' and fentrymatchflag in ('0','2') and fentryispreflag='0' and fentryid=?";
            } else {
                updateSql = "UPDATE t_cas_agentpaybill_e set fversion=?,fispreflag='1' where fversion=' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
            }
        } else {
            if (autoMatchInfoParam.getRecedBillEntryId() != 0) {
                updateSql = "UPDATE t_cas_agentpaybillentry_e set fversion=' ',fentryispreflag='0' where fversion=? and fentryispreflag='1' and fentryid=?";
            } else {
                updateSql = "UPDATE t_cas_agentpaybill_e set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
            }
        }
        return updateSql;
    }
    /**
     * 更新代发单数据
     * 
     * @param tRecedBill 代发单单据
     * @param tRecedBillEntry 代发单单据分录数据
     * @param tBizDate 交易明细交易日期
     */
    private static void updateAgentPayBill(DynamicObject tRecedBill, DynamicObject tRecedBillEntry, Date tBizDate) {
        // 更新单据交易日期
        Date traceDate = tRecedBill.getDate("acttradedate");
        if (tRecedBill.getBoolean("isagencypersonpay")) {
            Date exchangedate = tRecedBill.getDate("acttradedate");
            // 取较晚的日期
            if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                traceDate = exchangedate;
            }
        } else {
            // With an entry given, only that entry gets the date; otherwise every entry whose
            // match flag is not NONE does.
            DynamicObjectCollection entry = tRecedBill.getDynamicObjectCollection("entry");
            if (tRecedBillEntry != null) {
                // 按分录匹配时，设置该分录的交易日期
                tRecedBillEntry.set("e_paytime", tBizDate);
            } else {
                for (DynamicObject bill : entry) {
                    if (!AutoMatchFlagEnum.NONE.getValue().equals(bill.getString("entrymatchflag"))) {
                        // 匹配标志不为未匹配，设置分录的交易日期
                        bill.set("e_paytime", tBizDate);
                    }
                }
            }
        }
        // 更新交易日期
        if (traceDate == null || tBizDate != null && traceDate.compareTo(tBizDate) < 0) {
            traceDate = tBizDate;
        }

        tRecedBill.set("acttradedate", traceDate);
    }
}
