/*
 * Records on a generated-balance log entry the earliest business time from which data was deleted,
 * under a mutex keyed by bank account and currency. updateGenBalanceLog takes the first log and
 * acquires the lock. It then moves either the detail deletion time or the balance deletion time
 * back to the earlier of the stored value and the new minimum, and saves. The lock is released
 * whether or not the update succeeds. Failing to get the lock or to save raises a business
 * exception whose message depends on the flag.
 */
package kd.tmc.bei.common.helper;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.helper.MutexServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

public class DataDeleteClearHelper {
    private static final Log logger = LogFactory.getLog(DataDeleteClearHelper.class);
    /**
     * genBalanceLogs must be non-empty, and only its first element is updated. deleteFlag
     * "TransDetailFlag" selects the deletetime field, and any other value, including null, selects
     * balancedeletetime.
     */
    public static void updateGenBalanceLog(List<DynamicObject> genBalanceLogs, Date minBizTime, String deleteFlag) {
        //只使用同一账户同一币别下的第一行数据作为更新日志依据
        DynamicObject genBalanceLog = genBalanceLogs.get(0);
        long accBankId = genBalanceLog.getDynamicObject("accountbank").getLong("id");
        String currencyId = String.valueOf(genBalanceLog.getDynamicObject("currency").getLong("id"));
        // The lock key combines the account id with an operation name that ends in the currency
        // id, so different currencies of one account do not block each other.
        boolean lock = MutexServiceHelper.request(String.valueOf(accBankId), "bei_genbalance_log",
                "op_genbalance_log" + currencyId);
        logger.info("删除标识：{}，账号ID:{}，币别ID：{}， 获取锁结果：{}", deleteFlag, accBankId, currencyId, lock);

        if (lock) {
            try {
                // 删除时间取现有删除时间和本次删除记录最小业务日期中较早的一个
                logger.info("删除标识：{}，账号ID:{}，币别ID：{}，获取到锁，开始更新余额日志的删除时间", deleteFlag, accBankId, currencyId);
                if ("TransDetailFlag".equals(deleteFlag)) {
                    Date genBalanceLogDeleteTime = genBalanceLog.getDate("deletetime");
                    // With no stored time, minBizTime is written directly.
                    if (genBalanceLogDeleteTime == null) {
                        genBalanceLog.set("deletetime", minBizTime);
                    } else {
                        // minBizTime must not be null here. The earlier time wins: a stored 5000
                        // ms with a new 3000 ms gives 3000 ms, while a new 7000 ms keeps 5000 ms.
                        // Equal times keep minBizTime.
                        Date calDate = minBizTime.getTime() - genBalanceLogDeleteTime.getTime() <= 0 ? minBizTime : genBalanceLogDeleteTime;
                        genBalanceLog.set("deletetime", calDate);
                    }
                } else {
                    Date balanceDeleteTime = genBalanceLog.getDate("balancedeletetime");
                    if (balanceDeleteTime == null) {
                        genBalanceLog.set("balancedeletetime", minBizTime);
                    } else {
                        // Same earlier-time rule, applied to the balance deletion time.
                        Date calDate = minBizTime.getTime() - balanceDeleteTime.getTime() <= 0 ? minBizTime : balanceDeleteTime;
                        genBalanceLog.set("balancedeletetime", calDate);
                    }
                }

                // Saves only this one log entry while the lock is still held.
                TmcDataServiceHelper.save(new DynamicObject[]{genBalanceLog});
            } catch (Exception e) {
                // Any exception from the update or the save is logged and rethrown with a
                // flag-specific code. The detail branch throws first, so the balance message is
                // reached only for other flags.
                if ("TransDetailFlag".equals(deleteFlag)) {
                    logger.error("账号ID:{}，币别ID：{}，自动生成余额日志的交易明细删除时间更新异常：{}", accBankId, currencyId, e);
                    throw new KDBizException(new ErrorCode("TransdetailDeleteOpError_1", String.format(ResManager.loadKDString("账号ID:【%1$s】，币别ID：【%2$s】，自动生成余额日志的交易明细删除时间更新异常。", "DataDeleteClearHelper_0", "tmc-bei-common"), accBankId, currencyId)));
                }
                logger.error("账号ID:{}，币别ID：{}，自动生成余额日志的余额删除时间更新异常：{}", accBankId, currencyId, e);
                throw new KDBizException(new ErrorCode("BalanceDeleteOpError_1", String.format(ResManager.loadKDString("账号ID:【%1$s】，币别ID：【%2$s】，自动生成余额日志的余额删除时间更新异常。", "DataDeleteClearHelper_1", "tmc-bei-common"), accBankId, currencyId)));
            } finally {
                // Runs on success and on failure, so the lock is released even when the save
                // throws.
                boolean release = MutexServiceHelper.release(String.valueOf(accBankId), "bei_genbalance_log",
                        "op_genbalance_log" + currencyId);
                logger.info("删除标识：{}，账号ID:{}，币别ID：{}， 释放锁结果：{}", deleteFlag, accBankId, currencyId, release);
            }
        } else {
            // When the lock is not obtained, nothing is updated and the caller gets a
            // try-again-later error specific to detail or balance deletion.
            if ("TransDetailFlag".equals(deleteFlag)) {
                throw new KDBizException(new ErrorCode("TransdetailDeleteOpError_0",
                        ResManager.loadKDString("删除的离线交易明细中存在其他人正在操作的数据，请稍后再试。", "DataDeleteClearHelper_2", "tmc-bei-common")));
            }
            throw new KDBizException(new ErrorCode("BalanceDeleteOpError_0", ResManager.loadKDString("删除的余额数据中存在其他人正在操作的数据，请稍后再试。", "DataDeleteClearHelper_3", "tmc-bei-common")));
        }
    }
}
