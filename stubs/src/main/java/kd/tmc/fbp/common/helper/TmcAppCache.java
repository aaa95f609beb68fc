// Stand-in for the foundation library's application cache: one in-memory cache per application,
// region and type, kept for the run.
package kd.tmc.fbp.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {

    private static final Map<String, IAppCache> CACHES = new HashMap<>();

    public static synchronized IAppCache get(String appId, String region, String type) {
        return CACHES.computeIfAbsent(appId + "." + region + "." + type, k -> new IAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public synchronized void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public synchronized <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }
        });
    }
}
