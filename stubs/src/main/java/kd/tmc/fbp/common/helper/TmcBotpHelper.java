// Stand-in for the foundation's conversion-link helper: reads the botp_link records that a push
// recorded. Entity keys that are views of one table (bei_intelpay, bei_transdetail_cas...) are one
// source.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class TmcBotpHelper {

    public static DynamicObject getTargetBill(String sourceEntity, Object sourceId, String targetEntity) {
        QFilter filter = new QFilter("sourceid", "=", Store.toLong(sourceId)).and("targetentity", "=", targetEntity);
        for (DynamicObject link : Store.load("botp_link", filter.toArray())) {
            if (Store.tableOf(link.getString("sourceentity")).equals(Store.tableOf(sourceEntity))) {
                DynamicObject target = Store.loadOne(targetEntity, link.get("targetid"));
                if (target != null) {
                    return target;
                }
            }
        }
        return null;
    }
}
