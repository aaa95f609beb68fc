// Stand-in for the foundation library's bank account helper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

public class TmcAccountHelper {

    /** The org that created the account (createorg), or its company when none is set. */
    public static Long getCreateOrgByBankAcct(DynamicObject accountBank) {
        long orgId = accountBank.getLong("createorg");
        return orgId != 0L ? orgId : accountBank.getLong("company");
    }
}
