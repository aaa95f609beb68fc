/*
 * Answers the check for agent payment bills by passing the agent-pay source type and the bill id
 * to AutoMatchServiceHelper.isBeiPayBill; getInstance always returns the same instance, which
 * holds no state.
 */
package kd.tmc.bei.business.service.factory.impl;

import kd.tmc.bei.business.helper.AutoMatchServiceHelper;
import kd.tmc.bei.business.service.factory.IBankCheckFlagFromBei;
import kd.tmc.bei.common.enums.SourceBillTypeEnum;

/**
 * 代发单的银行对账码是否来自银企
 */
public class AgentBankCheckFlagImpl implements IBankCheckFlagFromBei {

    private static final AgentBankCheckFlagImpl INSTANCE = new AgentBankCheckFlagImpl();

    public static AgentBankCheckFlagImpl getInstance() {
        return INSTANCE;
    }

    @Override
    public Boolean bankCheckFlagFromBei(Long billId) {
        return AutoMatchServiceHelper.isBeiPayBill(SourceBillTypeEnum.AGENTPAYBILL.getValue(), billId);
    }
}
