// Stand-in for the platform's conversion service. A push makes one target bill per source bill,
// or one per group of the rule's group-by fields ("groupbyfields" of the botp_convertrule record
// named by the rule id, read through ConvertMetaServiceHelper), copies the fields the source and
// target share by name, and records the link source -> target in botp_link.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.host.Store;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        List<String> groupBy = new ArrayList<>();
        if (args.getRuleId() != null && !args.getRuleId().isEmpty()) {
            ConvertRuleElement rule = ConvertMetaServiceHelper.loadRule(args.getRuleId());
            if (rule == null) {
                result.setSuccess(false);
                result.setMessage("conversion rule not found: " + args.getRuleId());
                return result;
            }
            String fields = rule.getGroupByPolicy().getGroupByField();
            if (!fields.isEmpty()) {
                groupBy.addAll(Arrays.asList(fields.split(",")));
            }
        }
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject source = Store.loadOne(args.getSourceEntityNumber(), row.getPrimaryKeyValue());
            if (source == null) {
                result.setSuccess(false);
                result.setMessage("source bill not found: " + row.getPrimaryKeyValue());
                return result;
            }
            StringBuilder key = new StringBuilder(groupBy.isEmpty() ? String.valueOf(source.getPkValue()) : "");
            groupBy.forEach(field -> key.append(source.getString(field)).append('#'));
            groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(source);
        }
        Set<String> targetFields = Store.propertiesOf(args.getTargetEntityNumber());
        for (List<DynamicObject> sources : groups.values()) {
            DynamicObject target = new DynamicObject(new MainEntityType(args.getTargetEntityNumber()));
            for (Map.Entry<String, Object> value : sources.get(0).values().entrySet()) {
                if (!"id".equals(value.getKey()) && !"billno".equals(value.getKey())
                        && (targetFields.isEmpty() || targetFields.contains(value.getKey()))) {
                    target.set(value.getKey(), sources.get(0).get(value.getKey()));
                }
            }
            target.setPkValue(Store.nextId());
            for (DynamicObject source : sources) {
                DynamicObject link = new DynamicObject(new MainEntityType("botp_link"));
                link.set("sourceentity", args.getSourceEntityNumber());
                link.set("sourceid", source.getPkValue());
                link.set("targetentity", args.getTargetEntityNumber());
                link.set("targetid", target.getPkValue());
                Store.save(new DynamicObject[]{link});
            }
            result.getTargets().add(target);
        }
        return result;
    }
}
