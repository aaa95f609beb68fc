/*
 * Runs matching, or unmatching, between transaction details and business bills as one distributed
 * TCC transaction. execute packs every input into a CommonParam, adds a fresh version id and, when
 * matching, the rule name each detail will carry. It then hands that parameter to the bill service
 * and the detail service through TCCCoordinator.
 */
package kd.tmc.bei.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.sdk.api.TCCCoordinator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.tmc.bei.util.MatchResultBean;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;

/**
 * 交易明细与业务单据的匹配（及取消匹配）：交易明细、业务单据两个TCC服务在一个分布式事务中执行
 */
public class AutoMatchService {

    private static final Log LOGGER = LogFactory.getLog(AutoMatchService.class);

    /**
     * @param tAutoMatchInfoList 匹配信息
     * @param receredway 入账方式（匹配时）
     * @param autoRecPayBizBillIds 需自动收付款的业务单据ID
     * @param doExecute true匹配，false取消匹配
     * @param isDeleteWork 取消匹配时是否删除规则、手工生成的单据
     */
    public void execute(List<AutoMatchInfoParam> tAutoMatchInfoList, String receredway, Set<Object> autoRecPayBizBillIds,
                        boolean doExecute, Boolean isDeleteWork) {
        CommonParam commonParam = new CommonParam();
        commonParam.put(AutoMatchServiceHelper.AUTO_MATCH_INFO_LIST, tAutoMatchInfoList);
        // The flags go in as strings, "true" or "false", through String.valueOf.
        commonParam.put("DoExecute", String.valueOf(doExecute));
        // A new global id is generated for each call and logged below together with the batch.
        commonParam.put("version", String.valueOf(DB.genGlobalLongId()));
        commonParam.put("receredway", receredway);
        commonParam.put("autoRecPayBizBillId", autoRecPayBizBillIds);
        // A null isDeleteWork becomes "false".
        commonParam.put("isDeleteWork", String.valueOf(Boolean.TRUE.equals(isDeleteWork)));
        if (doExecute) {
            // 匹配后交易明细的规则名称
            Object[] detailIds = tAutoMatchInfoList.stream().map(AutoMatchInfoParam::getTransDetailId).distinct().toArray();
            Map<Object, String> ruleNameMap = RecPayRuleMatchUtil.match(detailIds).stream()
                    .collect(Collectors.toMap(MatchResultBean::getId, MatchResultBean::getNewRuleName, (earlier, later) -> later));
            commonParam.put("rulename", ruleNameMap);
        }
        LOGGER.info("AutoMatchService execute, doExecute:" + doExecute + ", version:" + commonParam.getString("version")
                + ", list:" + tAutoMatchInfoList);
        // 先业务单据后交易明细：取消匹配时业务单据服务要先读交易明细的入账方式和单据分录
        TCCCoordinator.execute(commonParam, Arrays.asList(new AutoMatchBillTCCService(), new AutoMatchDetailTCCService()));
    }
}
