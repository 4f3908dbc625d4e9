package kd.bos.cache;

import java.util.HashMap;
import java.util.Map;

import redis.clients.jedis.Jedis;
import kd.bos.redis.pool.Pool0;

/**
 * Stand-in for the host's kd.bos.cache.DistributeSessionableCache: per type, a Redis hash of
 * key to value, with an expiry per type. Entries live under "region:type".
 */
public class DistributeSessionableCache {
    private final Pool0<Jedis> pool;
    private final String region;

    DistributeSessionableCache(Pool0<Jedis> pool, String region) {
        this.pool = pool;
        this.region = region;
    }

    private String name(String type) {
        return region + ":" + type;
    }

    public Object get(String type, String key) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.hget(name(type), key);
        }
    }

    /**
     * Every key and value of the type; empty when the type is absent.
     */
    public Map<String, String> getAll(String type) {
        try (Jedis jedis = pool.getResource()) {
            return new HashMap<>(jedis.hgetAll(name(type)));
        }
    }

    public void put(String type, String key, String value) {
        try (Jedis jedis = pool.getResource()) {
            jedis.hset(name(type), key, value);
        }
    }

    public void put(String type, Map<String, String> values) {
        try (Jedis jedis = pool.getResource()) {
            jedis.hset(name(type), values);
        }
    }

    public void expireAfter(String type, int seconds) {
        try (Jedis jedis = pool.getResource()) {
            jedis.expire(name(type), seconds);
        }
    }

    public void remove(String type) {
        try (Jedis jedis = pool.getResource()) {
            jedis.del(name(type));
        }
    }
}
