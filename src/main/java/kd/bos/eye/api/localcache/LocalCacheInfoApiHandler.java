/*
 * Reads each registered local cache and its Guava CacheStats into one ordered map per cache, and
 * replies with the list in the registry's iteration order.
 */
package kd.bos.eye.api.localcache;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheStats;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.LocalCacheRegistry;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The host's local (in-memory) caches of this JVM: for each its name, entries, and hit, miss and
 * eviction counts.
 */
public class LocalCacheInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> caches = new ArrayList<>();
        for (Map.Entry<String, Cache<?, ?>> entry : LocalCacheRegistry.getCaches().entrySet()) {
            // stats() is a snapshot, and its counts stay zero for a cache built without
            // recordStats.
            CacheStats stats = entry.getValue().stats();
            Map<String, Object> cache = new LinkedHashMap<>();
            cache.put("name", entry.getKey());
            // size is Guava's count of entries at the moment of the read, not a memory size.
            cache.put("size", entry.getValue().size());
            cache.put("requestCount", stats.requestCount());
            cache.put("hitCount", stats.hitCount());
            cache.put("missCount", stats.missCount());
            // hitRate is hitCount / requestCount: for example, 30 hits and 10 misses give a
            // requestCount of 40 and a hitRate of 0.75. With no requests Guava reports 1.0.
            cache.put("hitRate", stats.hitRate());
            cache.put("evictionCount", stats.evictionCount());
            caches.add(cache);
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(caches);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
