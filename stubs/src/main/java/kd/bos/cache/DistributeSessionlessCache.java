package kd.bos.cache;

import redis.clients.jedis.Jedis;
import kd.bos.redis.pool.Pool0;

/**
 * Stand-in for the host's kd.bos.cache.DistributeSessionlessCache: values shared by every node,
 * kept in Redis under "region:key".
 */
public class DistributeSessionlessCache {
    private final Pool0<Jedis> pool;
    private final String region;

    DistributeSessionlessCache(Pool0<Jedis> pool, String region) {
        this.pool = pool;
        this.region = region;
    }

    /**
     * The value of the key, or null.
     */
    public Object get(String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.get(region + ":" + key);
        }
    }
}
