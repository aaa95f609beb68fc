/*
 * Runs the receipt and payment rule helper over the selected transaction details, then saves them.
 */
package kd.tmc.bei.business.opservice.detail;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.bei.business.opservice.helper.RecPayRuleHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 收付规则匹配：按收付规则重写交易明细的规则名称
 */
public class RecPayRuleMatchService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] details) throws KDException {
        RecPayRuleHelper.asynRecPayRuleWriteByDetailAndType(Arrays.asList(details));
        // Saves all details once the helper call has returned.
        SaveServiceHelper.save(details);
    }
}
