package kd.bos.cache;

import java.net.URI;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Stand-in for the host's kd.bos.cache.CacheFactory: caches kept on the Redis server named by the
 * setting "redis.serversForCache" (host:port).
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    private volatile JedisPool pool;

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionableCache getDistributeSessionableCache(String region) {
        return new DistributeSessionableCache(getPool(), region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache(getPool());
    }

    synchronized JedisPool getPool() {
        if (pool == null) {
            String server = System.getProperty("redis.serversForCache", "127.0.0.1:6379");
            pool = new JedisPool(new JedisPoolConfig(), URI.create("redis://" + server));
        }
        return pool;
    }
}
