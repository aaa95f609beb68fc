/*
 * Supplies both hooks of TmcOperationServicePlugIn for the notice-claim operation:
 * getBizOppService returns a new NoticeClaimService and getBizOppValidator a new
 * NoticeClaimValidator, each call building a fresh instance.
 */
package kd.tmc.bei.opplugin.detail;

import kd.tmc.bei.business.opservice.detail.NoticeClaimService;
import kd.tmc.bei.business.validate.detail.NoticeClaimValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

public class NoticeClaimOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new NoticeClaimService ();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new NoticeClaimValidator();
    }

}
