/*
 * Answers the check for transaction handling bills by passing the transaction-handling source type
 * and the bill id to AutoMatchServiceHelper.isBeiPayBill; getInstance always returns the same
 * instance, which holds no state.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 交易处理单的银行对账码是否来自银企
 */
public class TransHandleBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransHandleBankCheckFlagImpl INSTANCE = new TransHandleBankCheckFlagImpl();

    public static TransHandleBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        return AutoMatchServiceHelper.isBeiPayBill(SourceBillTypeEnum.TRANSHANDLEBILL.getValue(), billId);
    }
}
