// Stand-in for the platform's JSON serialization helpers (fastjson underneath); a DynamicObject
// is written as its property values.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {

    public static String toJsonString(Object value) {
        return JSON.toJSONString(value instanceof DynamicObject ? ((DynamicObject) value).values() : value);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
