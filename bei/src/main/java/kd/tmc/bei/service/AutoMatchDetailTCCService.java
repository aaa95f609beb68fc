/*
 * TCC participant for matching transaction details to business bills, with the three phases
 * delegating to the IAutoMatchTccService obtained for "bei_transdetail_cas". The DoExecute
 * parameter picks the forward (match) or reverse (cancel match) variant in each phase. Try takes
 * the lock, confirm applies the update or cancellation and then releases, and cancel only
 * releases. The version string from the parameters is passed to every lock call, so take and
 * release can refer to the same records.
 */
package kd.tmc.bei.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.api.TCCAdapterService;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.bei.service.tcc.IAutoMatchTccService;
import kd.tmc.bei.service.tcc.TccLockEnum;
import kd.tmc.bei.service.tcc.TccServiceFactory;

/**
 * 交易明细自动匹配（及取消匹配）的TCC服务
 */
public class AutoMatchDetailTCCService extends TCCAdapterService {
    /**
     * Resolved once in the constructor and shared by all three phases of this instance.
     */
    private IAutoMatchTccService autoMatchTccService;

    public AutoMatchDetailTCCService() {
        autoMatchTccService = TccServiceFactory.getMatchAutoBiz("bei_transdetail_cas");
    }

    /**
     * 尝试锁定本批次的业务单据，锁定失败时抛出异常
     *
     * @param paramObj 请求参数
     */
    @Override
    public void Try(Object paramObj) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(paramObj);
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        // Any value other than "true" (ignoring case), including a missing one, selects the
        // reverse branch.
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        //如果正向执行try尝试锁业务单据
        if(doExecute){
            // A false result from the lock aborts the try phase with a business exception.
            if(!autoMatchTccService.lockOrRelease(TccLockEnum.TRY,autoMatchInfoList,commonParam.getString("version"))){
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在匹配业务单据中，请稍后重试。", "AutoMatchService_0",
                        "tmc-bei-mservice"));
            };
        }else{
            if(!autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_TRY, autoMatchInfoList, commonParam.getString("version"))) {
                throw new KDBizException(ResManager.loadKDString("该批次交易明细已经在取消匹配业务单据中，请稍后重试。", "AutoMatchService_2",
                        "tmc-bei-mservice"));
            };
        }
    }

    /**
     * TRY阶段执行成功后的确认：正向时更新业务单据，反向时取消匹配，最后释放锁
     *
     * @param tryResult 业务方try阶段返回的结果，未返回时为null
     * @return 始终返回null
     */
    @Override
    public DtxResponse confirm(Object paramObj, Object tryResult) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(paramObj);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);

        if (doExecute) {
            CommonParam tComParam = AutoMatchServiceHelper.getCommonParam(paramObj);
            String receredway = tComParam.getString("receredway");
            // No bill or info item is passed here; the implementation gets only the receredway
            // value and the whole parameter.
            autoMatchTccService.update(null, null, receredway, commonParam);
            // The release comes after the update, so the records stay locked while they are being
            // changed.
            autoMatchTccService.lockOrRelease(TccLockEnum.CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        } else {
            autoMatchTccService.cancel(autoMatchInfoList);
            autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CONFIRM, autoMatchInfoList, commonParam.getString("version"));
        }

        return null;
    }

    /**
     * Cancel makes no business change; it only releases with the CANCEL or REVERSE_CANCEL variant
     * matching DoExecute.
     */
    @Override
    public void cancel(Object paramObj) throws Exception {
        CommonParam commonParam = AutoMatchServiceHelper.getCommonParam(paramObj);
        boolean doExecute = Boolean.parseBoolean(commonParam.getString("DoExecute"));
        List<AutoMatchInfoParam> autoMatchInfoList = AutoMatchServiceHelper.getAutoMatchInfoList(commonParam);
        if (doExecute) {
            autoMatchTccService.lockOrRelease(TccLockEnum.CANCEL, autoMatchInfoList, commonParam.getString("version"));
        } else {
            autoMatchTccService.lockOrRelease(TccLockEnum.REVERSE_CANCEL, autoMatchInfoList, commonParam.getString("version"));
        }
    }
}
