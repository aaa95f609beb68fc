/*
 * Answers the check for payment bills by passing the payment source type and the bill id to
 * AutoMatchServiceHelper.isBeiPayBill; getInstance always returns the same instance, which holds
 * no state.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 付款单的银行对账码是否来自银企
 */
public class PayBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final PayBankCheckFlagImpl INSTANCE = new PayBankCheckFlagImpl();

    public static PayBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        return AutoMatchServiceHelper.isBeiPayBill(SourceBillTypeEnum.PAYBILL.getValue(), billId);
    }
}
