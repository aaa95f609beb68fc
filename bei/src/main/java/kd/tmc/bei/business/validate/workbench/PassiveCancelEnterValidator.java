/*
 * Checks for each transaction detail whether its entry may be cancelled. The detail must be
 * accounted, and unless it was paid automatically, none of its linked payment or receipt bills may
 * already be paid. check returns the reason or null, validate turns a non-null reason into an
 * error, and addIfPaid queries one linked bill.
 */
package kd.tmc.bei.business.validate.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.enums.ReceredtypeEnum;

/**
 * 付款流水撤销入账校验：只能撤销已入账的明细；关联的付款单、收款单已在出纳收付款（且不是本次匹配自动收付款的）时不能撤销
 */
public class PassiveCancelEnterValidator extends AbstractValidator {

    @Override
    public void validate() {
        // Built on the base AbstractValidator, so the entities come from getDataEntities instead
        // of a parameter.
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            String message = check(dataEntity.getDataEntity());
            if (message != null) {
                addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * @return 不能撤销的原因，可以撤销时为null
     */
    private static String check(DynamicObject transDetail) {
        if (!ReceredtypeEnum.ACCOUNTED.getValue().equals(transDetail.getString("receredtype"))) {
            return String.format(ResManager.loadKDString("交易明细%s未入账，不能撤销入账。", "PassiveCancelEnterValidator_0",
                    "tmc-bei-business"), transDetail.getString("billno"));
        }
        // When autorecorpay is "1", linked bills are not checked at all, so an accounted detail
        // can be cancelled even if those bills are paid.
        if ("1".equals(transDetail.getString("autorecorpay"))) {
            return null;
        }
        List<String> paidBills = new ArrayList<>(1);
        // Runs one query for each entry row, matched by bill id. A detail linked to two paid
        // bills, P1 and P2, reports "P1,P2".
        for (DynamicObject row : transDetail.getDynamicObjectCollection("recedbillentry")) {
            addIfPaid(paidBills, row.getString("e_recedbilltype"), new QFilter("id", "=", row.getLong("e_recedbillid")),
                    row.getString("e_recedbillnumber"));
        }
        // 没有分录时（操作在事务中才按表头重建分录），校验表头记录的单据
        if (transDetail.getDynamicObjectCollection("recedbillentry").isEmpty()) {
            String billNo = transDetail.getString("recedbillnumber");
            // This fallback matches by bill number instead of id, taking both values from the
            // header fields.
            addIfPaid(paidBills, transDetail.getString("recedbilltype"), new QFilter("billno", "=", billNo), billNo);
        }
        if (!paidBills.isEmpty()) {
            return String.format(ResManager.loadKDString("交易明细%1$s关联的业务单据%2$s已收付款，请先取消收付款再撤销入账。",
                    "PassiveCancelEnterValidator_1", "tmc-bei-business"), transDetail.getString("billno"), String.join(",", paidBills));
        }
        return null;
    }

    private static void addIfPaid(List<String> paidBills, String recedBillType, QFilter billFilter, String billNo) {
        String billType = AutoMatchServiceHelper.getRecedBillType(recedBillType);
        // Only the payment and receipt bill types are queried; for any other mapped type, the &&
        // short-circuits and no database call is made.
        if (("cas_paybill".equals(billType) || "cas_recbill".equals(billType)) && QueryServiceHelper.exists(billType,
                billFilter.and("billstatus", "=", BillStatusEnum.PAY.getValue()).toArray())) {
            paidBills.add(billNo);
        }
    }
}
