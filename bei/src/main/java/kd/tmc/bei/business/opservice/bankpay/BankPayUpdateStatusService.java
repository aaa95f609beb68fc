/*
 * Queries EBPayStateService once with all bill numbers, maps each returned state onto the bill's
 * status, and saves the whole batch.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.service.ebservice.EBPayStateService;

/**
 * 银行付款状态更新：向银企联查询每笔付款的状态，付款成功为已付款，付款失败为已退单，其余保持不变。
 */
public class BankPayUpdateStatusService implements ITmcBizOppService {

    private static final Log logger = LogFactory.getLog(BankPayUpdateStatusService.class);

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        // One call for the whole batch; the result is keyed by bill number.
        Map<String, String> payStates = EBPayStateService.queryPayState(
                Arrays.stream(dataEntitys).map(bill -> bill.getString("billno")).collect(Collectors.toList()));
        logger.info("BankPayUpdateStatusService, payStates:{}", payStates);
        for (DynamicObject bill : dataEntitys) {
            // A bill number absent from the result gives null, and null or any state other than
            // SUCCESS or FAIL leaves the status unchanged.
            String payState = payStates.get(bill.getString("billno"));
            if (EBPayStateService.SUCCESS.equals(payState)) {
                bill.set("billstatus", BillStatusEnum.PAY.getValue());
            } else if (EBPayStateService.FAIL.equals(payState)) {
                bill.set("billstatus", BillStatusEnum.CHARGEBANK.getValue());
            }
        }
        // Every bill is saved, whether its status changed or not.
        SaveServiceHelper.save(dataEntitys);
    }
}
