/*
 * Runs the lock and confirm steps for matching transaction handle bills (ifm_transhandlebill,
 * table t_ifm_transhandle_e); cancel does nothing. lockOrRelease stamps or clears fversion and
 * fispreflag on the bill rows with SQL. update adjusts the loaded bill in memory: its matched
 * amount, its bank check flag and its actual trade date.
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
 * @description: 合并处理明细匹配 tcc
 */
public class TransHandleTccServiceImpl implements IAutoMatchTccService {
    private static final Log LOGGER = LogFactory.getLog(TransHandleTccServiceImpl.class);

    /**
     * lock
     */
    @Override
    public boolean lockOrRelease(TccLockEnum lock, List<AutoMatchInfoParam> tAutoMatchInfoParamList, String version) {
        LOGGER.info("TransHandleTccServiceImpl,tAutoMatchInfoParamList:{},version:{}", tAutoMatchInfoParamList, version);
        // Only match infos with a non-empty bill entry id take part, and their rows are updated by
        // bill id; when there are none, no SQL runs and true is returned.
        List<AutoMatchInfoParam> collectInHead = tAutoMatchInfoParamList.stream().filter(o -> EmptyUtil.isNoEmpty(o.getRecedBillEntryId())).collect(Collectors.toList());
        if (!collectInHead.isEmpty()) {
            // Only TRY locks; every other lock value runs the release statement.
            String tUpdateSql = getUpdateSql(lock);
            Set<Long> billIdSet = collectInHead.stream().map(o -> o.getRecedBillId()).collect(Collectors.toSet());
            List<Object[]> paramList = billIdSet.stream().map(o -> new Object[]{version, o}).collect(Collectors.toList());
            return AutoMatchServiceHelper.executeBatchSql("ifm_transhandlebill", tUpdateSql, paramList);
        }
        return true;
    }

    /**
     * 确认
     */
    @Override
    public void update(DynamicObject tRecedBill, AutoMatchInfoParam tAutoMatchInfoParam, String receredway, CommonParam tComParam) {
        //匹配
        MatchAmountDealHelper.matchManyToOne(tRecedBill, AutoMatchServiceHelper.getBunessType(tAutoMatchInfoParam.getSourceEntity()), tAutoMatchInfoParam.getAmount(), tAutoMatchInfoParam.getRecedBillType());
        //勾兑标志
        String bankcheckBill = tRecedBill.getString("beibankcheckflag");
        tRecedBill.set("beibankcheckflag", AutoMatchServiceHelper.getbankcheckBill(bankcheckBill, tAutoMatchInfoParam.getBankCheckFlag(), 1024));
        //交易日期
        Date traceDate = tAutoMatchInfoParam.getBizDate();
        // acttradedate is written only when the entity has that property, and it keeps the later
        // of its current value and the match date. A current value of the 10th with a match date
        // of the 8th stays the 10th; a null current value takes the match date.
        String filedName = "acttradedate";
        if (tRecedBill.getDataEntityType().getProperties().stream().anyMatch(o -> filedName.equals(o.getName()))) {
            Date exchangedate = tRecedBill.getDate(filedName);
            if (exchangedate != null && exchangedate.compareTo(traceDate) > 0) {
                traceDate = exchangedate;
            }
            tRecedBill.set(filedName, traceDate);
        }
    }

    @Override
    public void cancel(List<AutoMatchInfoParam> tAutoMatchInfoParamList) {

    }

    private static String getUpdateSql(TccLockEnum lock) {
        String updateSql;
        // Locking needs a blank version, fmatchflag '0' or '2', and fispreflag '0'. Release needs
        // this same version and fispreflag '1', so a lock stamped by another version is not
        // cleared.
        if (TccLockEnum.TRY== lock) {
            // 锁定
            updateSql = "UPDATE t_ifm_transhandle_e set fversion=?,fispreflag='1' where fversion= ' ' and fmatchflag in ('0','2') and fispreflag='0' and fid=?";
        } else {
            // 释放锁
            updateSql = "UPDATE t_ifm_transhandle_e set fversion=' ',fispreflag='0' where fversion=? and fispreflag='1' and fid=?";
        }
        return updateSql;
    }

}
