// Host stand-in: a local memory cache whose entries expire after a timeout.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LocalMemoryCache {
    private final long timeoutMillis;
    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** A timeout of 0 seconds keeps entries. */
    public LocalMemoryCache(int timeoutSeconds) {
        this.timeoutMillis = timeoutSeconds * 1000L;
    }

    public Object get(String key) {
        Object[] entry = values.get(key);
        if (entry == null || timeoutMillis > 0 && System.currentTimeMillis() - (Long) entry[1] > timeoutMillis) {
            return null;
        }
        return entry[0];
    }

    public void put(String key, Object value) {
        values.put(key, new Object[]{value, System.currentTimeMillis()});
    }

    public void remove(String key) {
        values.remove(key);
    }
}
