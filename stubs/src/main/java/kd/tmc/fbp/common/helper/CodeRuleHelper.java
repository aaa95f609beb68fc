// Stand-in for the foundation library's coding rules: numbers a bill from a counter per entity,
// "<entity>-000001", "<entity>-000002"...
package kd.tmc.fbp.common.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleHelper {

    private static final Map<String, AtomicLong> COUNTERS = new ConcurrentHashMap<>();

    public static String generateNumber(String entityNumber, DynamicObject dataEntity, String mainOrgId, String ruleId) {
        long next = COUNTERS.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
        return String.format("%s-%06d", entityNumber, next);
    }
}
