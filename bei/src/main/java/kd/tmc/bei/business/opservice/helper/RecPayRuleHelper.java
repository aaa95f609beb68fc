/*
 * Sets each detail's rule name from the match results of RecPayRuleMatchUtil, looked up by primary
 * key; nothing is saved here.
 */
package kd.tmc.bei.business.opservice.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.sdk.tmc.bei.util.RecPayRuleMatchUtil;

/**
 * 收付规则：按收付规则重写交易明细的规则名称（由调用方保存）
 */
public class RecPayRuleHelper {

    public static void asynRecPayRuleWriteByDetailAndType(List<DynamicObject> transDetails) {
        Map<Object, String> ruleNames = new HashMap<>(transDetails.size());
        RecPayRuleMatchUtil.match(transDetails.stream().map(DynamicObject::getPkValue).toArray())
                .forEach(result -> ruleNames.put(result.getId(), result.getNewRuleName()));
        for (DynamicObject transDetail : transDetails) {
            // A detail with no result gets null, clearing its old rule name; if two results share
            // an id, the later one wins.
            transDetail.set("rulename", ruleNames.get(transDetail.getPkValue()));
        }
    }
}
