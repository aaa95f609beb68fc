/*
 * After the push-and-save transaction, finds the bill generated for each selected detail, builds
 * one match parameter per detail from the detail's number, id, currency, amount, bank check flag
 * and date plus that bill, and passes them all with the set of bill ids to the auto-match service
 * under the hand-merge entry way.
 */
package kd.tmc.bei.opplugin.workbench;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.tmc.bei.business.service.factory.AutoMatchServiceFactory;
import kd.tmc.bei.common.enums.ReceredWayEnum;
import kd.tmc.bei.common.param.AutoMatchInfoParam;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/**
 * 工作台手工合并入账（pushandsavemerge）：平台下推并保存业务单据后，交易明细经自动匹配服务按合并生单与其下推生成的单据关联入账
 */
public class HandMergeEnterOp extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String entity = getEntityKey();
        // Only bei_intelpay is handled as payment, using pay bills and debit amounts; any other
        // entity is handled as receipt, using receipt bills and credit amounts.
        boolean isPay = "bei_intelpay".equals(entity);
        String targetEntity = isPay ? "cas_paybill" : "cas_recbill";
        List<AutoMatchInfoParam> params = new ArrayList<>(e.getDataEntities().length);
        Set<Object> billIds = new HashSet<>(1);
        for (DynamicObject detail : e.getDataEntities()) {
            // Several merged details can resolve to the same bill, so billIds is a set and holds
            // each bill id once.
            DynamicObject bill = TmcBotpHelper.getTargetBill(entity, detail.getPkValue(), targetEntity);
            params.add(new AutoMatchInfoParam(entity, detail.getString("billno"), detail.getLong("id"), targetEntity,
                    bill.getString("billno"), bill.getLong("id"), 0L, detail.getLong("currency.id"), null,
                    detail.getBigDecimal(isPay ? "debitamount" : "creditamount"), detail.getString("bankcheckflag"), detail.getDate("bizdate")));
            billIds.add(bill.getLong("id"));
        }
        // The service is not called when the operation carried no data entities.
        if (!params.isEmpty()) {
            AutoMatchServiceFactory.getAutoMatchService().execute(params, ReceredWayEnum.HANDMERGE.getValue(), billIds, true, null);
        }
    }
}
