package kd.bos.cache;

import com.google.common.cache.Cache;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's registry of local caches: the in-memory (Guava) caches of this JVM, by
 * name.
 */
public class LocalCacheRegistry {
    private static final Map<String, Cache<?, ?>> CACHES = new ConcurrentHashMap<>();

    /**
     * Lists the cache under this name, replacing an earlier one of that name.
     */
    public static void register(String name, Cache<?, ?> cache) {
        CACHES.put(name, cache);
    }

    /**
     * Every listed cache, by name in name order.
     */
    public static Map<String, Cache<?, ?>> getCaches() {
        return new TreeMap<>(CACHES);
    }
}
