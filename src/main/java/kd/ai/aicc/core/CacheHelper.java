/*
 * Gives the application cache named aicc, looked up from AppCache on every call.
 */
package kd.ai.aicc.core;

import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;

public class CacheHelper {

    public static IAppCache getAppCache() {
        return AppCache.get("aicc");
    }
}
