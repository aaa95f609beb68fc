// Stand-in for the bank link server's connection test: an address answers when the bank link's
// service records in the store ("ebs_service": url, reachable) hold it as reachable.
package kd.tmc.fbp.service.ebservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EBConnectService {

    /** Returns when the service at the address answers, else throws with the failure. */
    public static void testConnect(String url) {
        if (url == null || url.trim().isEmpty()) {
            throw new KDBizException("no service address");
        }
        DynamicObject service = Store.load("ebs_service", new QFilter("url", "=", url.trim()).toArray())
                .stream().findFirst().orElse(null);
        if (service == null) {
            throw new KDBizException("unknown host: " + url);
        }
        if (!service.getBoolean("reachable")) {
            throw new KDBizException("connection refused: " + url);
        }
    }
}
