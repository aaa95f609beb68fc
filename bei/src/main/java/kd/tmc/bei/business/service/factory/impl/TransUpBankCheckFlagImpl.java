/*
 * Answers the check for fund transfer-up bills by passing the transfer-up source type and the bill
 * id to AutoMatchServiceHelper.isBeiPayBill; getInstance always returns the same instance, which
 * holds no state.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 资金上划单的银行对账码是否来自银企
 */
public class TransUpBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final TransUpBankCheckFlagImpl INSTANCE = new TransUpBankCheckFlagImpl();

    public static TransUpBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        return AutoMatchServiceHelper.isBeiPayBill(SourceBillTypeEnum.TRANSUPBILL.getValue(), billId);
    }
}
