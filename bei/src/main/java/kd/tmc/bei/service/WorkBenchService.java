/*
 * Books transaction details from the workbench one at a time: each detail is pushed into a new
 * business bill, which is then matched with it through the auto-match service. Rule mode first
 * matches all details against receipt and payment rules and refuses any detail without a rule.
 * Hand mode relies on the business data passed in the option. Failures are collected in the
 * OperationResult for each detail instead of ending the batch.
 */
package kd.tmc.bei.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.helper.OperateServiceHelper;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * 工作台入账：交易明细按规则或按手工录入的业务信息下推并保存业务单据，再经自动匹配服务（分布式事务）与生成的单据关联入账
 */
public class WorkBenchService {

    private static final Log LOGGER = LogFactory.getLog(WorkBenchService.class);

    /**
     * @param ids 交易明细ID
     * @param entity bei_intelpay 或 bei_intelrec
     * @param result 记入成功的交易明细ID和失败信息
     * @param option 手工入账时含业务信息（returnDataByOpHand）
     * @param handleBill 手工入账生成的单据：downbill 下拨单，upbill 上划单，其余为付款单、收款单
     * @param type rule 按规则，hand 手工
     * @return 有入账失败的交易明细时为true
     */
    public boolean execute(Object[] ids, String entity, OperationResult result, OperateOption option, String handleBill, String type) {
        boolean isRule = "rule".equals(type);
        boolean isPay = "bei_intelpay".equals(entity);
        // For example, bei_intelpay with "downbill" gives fca_transdownbill, while bei_intelrec
        // with "downbill" gives cas_recbill, because only "upbill" changes the receipt target.
        String targetEntity = isPay ? ("downbill".equals(handleBill) ? "fca_transdownbill" : "cas_paybill")
                : ("upbill".equals(handleBill) ? "fca_transupbill" : "cas_recbill");
        Map<Object, String> ruleNames = new HashMap<>(ids.length);
        if (isRule) {
            // Rules are matched once for all ids. A detail absent from the results, or one with no
            // new rule name, is treated as unmatched below.
            RecPayRuleMatchUtil.match(ids).forEach(bean -> ruleNames.put(bean.getId(), bean.getNewRuleName()));
        }
        boolean hasError = false;
        for (Object id : ids) {
            // The id may arrive as any object, so it is parsed from its text form into a long.
            long detailId = Long.parseLong(String.valueOf(id));
            DynamicObject detail = BusinessDataServiceHelper.loadSingle(detailId, entity);
            try {
                if (isRule && ruleNames.get(detailId) == null) {
                    throw new KDBizException(String.format(ResManager.loadKDString("交易明细（编号：%s）未匹配到收付规则，不能按规则入账。",
                            "WorkBenchService_0", "tmc-bei-business"), detail.getString("billno")));
                }
                // 每条交易明细下推生成一张单据
                OperateOption pushOption = OperateOption.create();
                // The caller's variables, including any hand-entered business data, are copied
                // first, and then targetentity overrides any value of the same name.
                pushOption.getVariables().putAll(option.getVariables());
                pushOption.setVariableValue("targetentity", targetEntity);
                OperateServiceHelper.execOperate("pushandsave", entity, new Object[]{detailId}, pushOption);
                // Reads back the target bill of this detail in the chosen target entity, which the
                // push just generated.
                DynamicObject bill = TmcBotpHelper.getTargetBill(entity, detailId, targetEntity);
                // Payment details use the debit amount and receipt details use the credit amount.
                BigDecimal amount = detail.getBigDecimal(isPay ? "debitamount" : "creditamount");
                AutoMatchInfoParam param = new AutoMatchInfoParam(entity, detail.getString("billno"), detailId, targetEntity,
                        bill.getString("billno"), bill.getLong("id"), 0L, detail.getLong("currency.id"), null, amount,
                        detail.getString("bankcheckflag"), detail.getDate("bizdate"));
                // Matching runs right after each push, and the new bill's id is passed as the one
                // to receive or pay automatically.
                AutoMatchServiceFactory.getAutoMatchService().execute(Collections.singletonList(param),
                        isRule ? ReceredWayEnum.RULE.getValue() : ReceredWayEnum.HAND.getValue(),
                        Collections.singleton(bill.getLong("id")), true, null);
                result.getSuccessPkIds().add(detailId);
                result.getBillNos().put(detailId, detail.getString("billno"));
            } catch (RuntimeException e) {
                // Any runtime failure in the push or the match marks only this detail as failed,
                // and the loop moves on to the next one.
                LOGGER.error("WorkBenchService execute detail:" + detailId, e);
                hasError = true;
                OperateErrorInfo errorInfo = new OperateErrorInfo("", ErrorLevel.Error, detailId);
                errorInfo.setMessage(e.getMessage());
                result.addErrorInfo(errorInfo);
            }
        }
        return hasError;
    }
}
