/*
 * Fills save-time fields on bank payment bills in memory; nothing is saved here. All bills in the
 * batch share one user id and one timestamp.
 */
package kd.tmc.bei.business.opservice.bankpay;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.bei.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行付款单保存：公司取付款账户的公司，新单为暂存状态，记录创建人、修改人及时间。
 */
public class BankPayingSaveService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) throws KDException {
        long userId = RequestContext.get().getCurrUserId();
        Date now = DateUtils.getCurrentTime();
        for (DynamicObject bill : dataEntitys) {
            DynamicObject accountBank = bill.getDynamicObject("accountbank");
            if (accountBank != null) {
                // Without a payment account the company is left as it is.
                bill.set("company", accountBank.getDynamicObject("company"));
            }
            // Only an empty status is set to SAVE, so a status already set is never overwritten.
            if (EmptyUtil.isEmpty(bill.getString("billstatus"))) {
                bill.set("billstatus", BillStatusEnum.SAVE.getValue());
            }
            // Creator and create time only for bills not yet in the database; modifier and modify
            // time on every pass.
            if (!bill.isFromDatabase()) {
                bill.set("creator", userId);
                bill.set("createtime", now);
            }
            bill.set("modifier", userId);
            bill.set("modifytime", now);
        }
    }
}
