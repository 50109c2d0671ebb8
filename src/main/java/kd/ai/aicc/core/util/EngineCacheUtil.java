package kd.ai.aicc.core.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.LocalMemoryCache;

/**
 * 本地内存缓存，每个名称一个缓存
 */
public class EngineCacheUtil {

    private static final Map<String, LocalMemoryCache> CACHES = new ConcurrentHashMap<>();

    public static LocalMemoryCache getLocalCache(String name) {
        return getLocalCacheByTimeOut(name, 0);
    }

    /**
     * The timeout, in seconds, applies when the cache is first created; 0 keeps entries.
     */
    public static LocalMemoryCache getLocalCacheByTimeOut(String name, int timeout) {
        return CACHES.computeIfAbsent(name, n -> new LocalMemoryCache(timeout));
    }
}
