// Stand-in for the bank link's payment-state query: answers from the bank's payment records held
// in the store ("ebs_payment": billno, state "success", "fail" or "processing").
package kd.tmc.fbp.service.ebservice;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class EBPayStateService {

    public static final String SUCCESS = "success";
    public static final String FAIL = "fail";

    /** The bank's state of each payment it knows, by bill number. */
    public static Map<String, String> queryPayState(Collection<String> billNos) {
        Map<String, String> states = new HashMap<>();
        for (DynamicObject payment : Store.load("ebs_payment", new QFilter("billno", "in", billNos).toArray())) {
            states.put(payment.getString("billno"), payment.getString("state"));
        }
        return states;
    }
}
