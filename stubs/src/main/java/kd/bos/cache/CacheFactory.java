package kd.bos.cache;

import kd.bos.redis.RedisFactory;

/**
 * Stand-in for the host's kd.bos.cache.CacheFactory: caches kept on the Redis server named by the
 * setting "redis.serversForCache" (host:port), through RedisFactory's pool of that URL.
 */
public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public DistributeSessionlessCache getDistributeSessionlessCache(String region) {
        return new DistributeSessionlessCache(RedisFactory.getPool(System.getProperty("redis.serversForCache", "127.0.0.1:6379")), region);
    }

    public DistributeSessionableCache getDistributeSessionableCache(String region) {
        return new DistributeSessionableCache(RedisFactory.getPool(System.getProperty("redis.serversForCache", "127.0.0.1:6379")), region);
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache(RedisFactory.getPool(System.getProperty("redis.serversForCache", "127.0.0.1:6379")));
    }
}
