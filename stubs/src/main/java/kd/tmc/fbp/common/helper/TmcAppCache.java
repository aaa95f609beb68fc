// Stand-in for the foundation library's application cache: the platform's application cache of
// the application, region and type, kept for the run.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class TmcAppCache {

    public static IAppCache get(String appId, String region, String type) {
        return AppCache.get(appId + "." + region + "." + type);
    }
}
