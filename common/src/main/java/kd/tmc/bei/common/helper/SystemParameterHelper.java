/*
 * Reads one organisation's parameter row from bos_sysparameter by org id and key, and turns its
 * stored text value into a boolean.
 */
package kd.tmc.bei.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 应用参数：组织的参数值（bos_sysparameter：组织、参数键、参数值）
 */
public class SystemParameterHelper {

    /**
     * 组织的布尔参数，未设置时为false
     */
    public static boolean getParameterBoolean(long orgId, String key) {
        DynamicObject parameter = QueryServiceHelper.queryOne("bos_sysparameter", "value",
                new QFilter("org", "=", orgId).and("key", "=", key).toArray());
        // Only "true" in any letter case, or exactly "1", gives true; a missing row, a null value
        // or any other text such as "yes" gives false.
        return parameter != null && ("true".equalsIgnoreCase(parameter.getString("value")) || "1".equals(parameter.getString("value")));
    }
}
