/*
 * Supplies both hooks of TmcOperationServicePlugIn for receipt and payment rule matching:
 * getBizOppValidator returns a new RecPayRuleMatchValidator and getBizOppService a new
 * RecPayRuleMatchService, with no state kept between calls.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.RecPayRuleMatchService;
import kd.tmc.bei.business.validate.detail.RecPayRuleMatchValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 收付规则匹配操作
 */
public class RecPayRuleMatchOp extends TmcOperationServicePlugIn {
    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new RecPayRuleMatchValidator();
    }
    @Override
    public ITmcBizOppService getBizOppService() {
        return new RecPayRuleMatchService();
    }
}
