// Stand-in for the platform's conversion metadata service: a rule is a botp_convertrule record
// (id, groupbyfields: comma-separated fields of the source).
package kd.bos.servicehelper.botp;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.host.Store;

public class ConvertMetaServiceHelper {

    public static ConvertRuleElement loadRule(String ruleId) {
        DynamicObject rule = Store.loadOne("botp_convertrule", ruleId);
        return rule == null ? null : new ConvertRuleElement(rule.getString("groupbyfields").replace(" ", ""));
    }
}
