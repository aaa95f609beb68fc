/*
 * Answers the check for fund transfer-down bills by passing the transfer-down source type and the
 * bill id to AutoMatchServiceHelper.isBeiPayBill; getInstance always returns the same instance,
 * which holds no state.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 资金下拨单的银行对账码是否来自银企
 */
public class TransDownBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransDownBankCheckFlagImpl INSTANCE = new TransDownBankCheckFlagImpl();

    public static TransDownBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        return AutoMatchServiceHelper.isBeiPayBill(SourceBillTypeEnum.TRANSDOWNBILL.getValue(), billId);
    }
}
