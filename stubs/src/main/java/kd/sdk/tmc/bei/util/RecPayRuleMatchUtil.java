// Stand-in for the SDK's receipt/payment rule matching. Rules are bei_recpayrule records
// (name, enable, optional company, direction "rec"/"pay", keyword); a rule matches a
// bei_transdetail whose company is the rule's (when set), whose direction is the rule's (when set:
// credit amount for "rec", debit amount for "pay"), and whose description or opposite unit holds
// the keyword (when set). A detail's new rule name is the matching rules' names joined by ",",
// or null when none matches.
package kd.sdk.tmc.bei.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class RecPayRuleMatchUtil {

    public static List<MatchResultBean> match(Object[] detailIds) {
        List<DynamicObject> rules = Store.load("bei_recpayrule", new QFilter("enable", "=", true).toArray());
        List<MatchResultBean> results = new ArrayList<>();
        for (Object detailId : detailIds) {
            DynamicObject detail = Store.loadOne("bei_transdetail", detailId);
            if (detail == null) {
                continue;
            }
            String names = rules.stream().filter(rule -> matches(rule, detail)).map(rule -> rule.getString("name"))
                    .collect(Collectors.joining(","));
            if (!names.isEmpty()) {
                results.add(new MatchResultBean(detail.getPkValue(), names));
            }
        }
        return results;
    }

    private static boolean matches(DynamicObject rule, DynamicObject detail) {
        if (rule.getLong("company") != 0L && rule.getLong("company") != detail.getLong("company")) {
            return false;
        }
        String direction = rule.getString("direction");
        BigDecimal amount = detail.getBigDecimal("rec".equals(direction) ? "creditamount" : "debitamount");
        if (!direction.trim().isEmpty() && amount.signum() == 0) {
            return false;
        }
        String keyword = rule.getString("keyword");
        return keyword.trim().isEmpty() || detail.getString("description").contains(keyword) || detail.getString("oppunit").contains(keyword);
    }
}
