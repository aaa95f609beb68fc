/*
 * Runs the lock and confirm steps for matching bills of the entity named by key, at entry or
 * header level; cancel does nothing. lockOrRelease sets or clears fversion and the pre-flag with
 * SQL on entry rows when match infos carry an entry id, and on header rows otherwise. update
 * adjusts the loaded bill in memory. On the header it changes the matched amount, the bank check
 * flags and the trade date; on one entry it changes the bank check flag and matchresult.
 */
package kd.tmc.bei.service.tcc.impl;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.helper.MatchAmountDealHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description: 明细数据匹配 tcc
 */
public class TransUpDownTccServiceImpl  implements IAutoMatchTccService {
    private static final Log LOGGER = LogFactory.getLog(TransUpDownTccServiceImpl.class);

    /**
     * Entity key passed to executeBatchSql; "fca_transupbill" selects table t_fca_transupbill, and
     * any other value selects t_fca_transdownbill.
     */
    private final String key;
    public TransUpDownTccServiceImpl(String key ){
        super();
        this.key = key;
    }

    /**
     * lock
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransUpDownTccServiceImpl,key:{},tAutoMatchInfoParamList:{},version:{}", key, tAutoMatchInfoParamList, version);
        //明细
        List<AutoMatchInfoParam> collectInEntry = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if (!collectInEntry.isEmpty()) {
            // The first element chooses the statement; every element here passed the entry-id
            // filter, so the entry table is used.
            String tUpdateSql = getUpdateSql(collectInEntry.get(0), lock);
            Set<Long> billIdSet = collectInEntry.stream().map(o -> o.getRecedBillEntryId()).collect(Collectors.toSet());
            List<Object[]> paramList = billIdSet.stream().map(o -> new Object[]{version, o}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql(key, tUpdateSql, paramList);
        }
        //表头
        List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> !EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if (!collectInHead.isEmpty()) {
            String tUpdateSql = getUpdateSql(collectInHead.get(0), lock);
            Set<Long> billIdSet = collectInHead.stream().map(o -> o.getRecedBillId()).collect(Collectors.toSet());
            List<Object[]> paramList = billIdSet.stream().map(o -> new Object[]{version, o}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql(key, tUpdateSql, paramList);
        }
        // An empty list runs no SQL and returns true.
        return true;
    }

    /**
     * 确认
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        //表头
        if (tAutoMatchInfoParam.getRecedBillEntryId() == 0) {
            //匹配
            MatchAmountDealHelper.matchManyToOne(tRecedBill, tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), 0);
            // When bankcheckflag_tag exists, both it and bankcheckflag are derived from the old
            // tag value, with 0 and 255 as the last argument. Bills that have only bankcheckflag
            // update that field from its own value.
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag_tag".equals(o.getName()))) {//表头
                String bankcheckBill = tRecedBill.getString("bankcheckflag_tag");
                tRecedBill.set("bankcheckflag_tag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 0));
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            } else if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> "bankcheckflag".equals(o.getName()))) {//表头
                String bankcheckBill = tRecedBill.getString("bankcheckflag");
                tRecedBill.set("bankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 255));
            }
            //交易日期
            Date traceDate = tAutoMatchInfoParam.getBizDate();
            String filedName = "acttradedate";
            if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> filedName.equals(o.getName()))) {
                Date exchangedate = tRecedBill.getDate(filedName);
                if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                    traceDate = exchangedate;
                }
                tRecedBill.set(filedName, traceDate);
            }
        } else {//明细
            // The entry is looked up in entrys by id. If it is absent, the error is logged and the
            // bill is left untouched, with no amount matching.
            DynamicObject tRecedBillEntry = tRecedBill.getDynamicObjectCollection("entrys").stream().filter(item -> item.getLong("id") == tAutoMatchInfoParam.getRecedBillEntryId()).findFirst().orElse(null);
            if (tRecedBillEntry == null) {
                LOGGER.error("单据编号：" + tRecedBill.getString("billno") + "，不存在ID为“" + tAutoMatchInfoParam.getRecedBillEntryId() + "”的分录，该数据将会被舍弃！");
                return;
            }
            //匹配
            MatchAmountDealHelper.matchManyToOne(tRecedBill,tAutoMatchInfoParam.getRecedBillType(), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillEntryId());
            String bankcheckflag = "bankcheckflag";
            tRecedBillEntry.set(bankcheckflag,AutoMatchServiceHelper.getbankcheckBill(tRecedBillEntry.getString(bankcheckflag),tAutoMatchInfoParam.getBankCheckFlag(), 50));
            // matchresult is set to "1" only on this entry path.
            tRecedBillEntry.set("matchresult", "1");
        }
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

    }

    /**
     * Entry rows live in the table name plus _entry and use fentryid, fentrymatchflag and
     * fentryispreflag. TRY requires a blank version, a match flag of '0' or '2', and pre-flag '0'.
     * Every other lock value releases rows stamped with this version and pre-flag '1'.
     */
    private String getUpdateSql(AutoMatchInfoParam autoMatchInfoParam, TccLockEnum lock){
        String tableName;
        if("fca_transupbill".equals(key)){
            tableName = "t_fca_transupbill";
        } else{
            tableName = "t_fca_transdownbill";
        }
        String updateSql;
        if (TccLockEnum.TRY== lock) {
            // 锁定
            if (autoMatchInfoParam.getRecedBillEntryId() != 0) {//明细
                updateSql = "UPDATE " + tableName + "_entry set fversion=?,fentryispreflag='1' where fversion=' ' and fentrymatchflag in ('0','2') and fentryispreflag='0' and fentryid=?";
            } else {
                updateSql = "UPDATE " + tableName + " set fversion=?,fispreflag='1' where fversion=' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
            }
        } else {
            // 释放锁
            if (autoMatchInfoParam.getRecedBillEntryId() != 0) {//明细
                updateSql = "UPDATE " + tableName + "_entry set fversion=' ',fentryispreflag='0' where fversion=? and fentryispreflag='1' and fentryid=?";
            } else {
                updateSql = "UPDATE " + tableName + " set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
            }
        }
        return updateSql;
    }

}
