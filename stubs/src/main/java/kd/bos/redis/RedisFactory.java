package kd.bos.redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.redis.pool.Pool0;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;

/**
 * Stand-in for the host's kd.bos.redis.RedisFactory: one connection pool per Redis URL
 * ("host:port[/db]"), made on first use.
 */
public class RedisFactory {
    private static final Map<String, Pool0<?>> poolMap = new ConcurrentHashMap<>();

    public static JedisClient getJedisClient(String url) {
        return new JedisClient(getPool(url).getResource());
    }

    @SuppressWarnings("unchecked")
    public static Pool0<Jedis> getPool(String url) {
        return (Pool0<Jedis>) poolMap.computeIfAbsent(url, u -> {
            String address = u.contains("/") ? u.substring(0, u.indexOf('/')) : u;
            int database = u.contains("/") ? Integer.parseInt(u.substring(u.indexOf('/') + 1)) : 0;
            HostAndPort hostAndPort = HostAndPort.from(address);
            JedisPool pool = new JedisPool(new JedisPoolConfig(), hostAndPort.getHost(), hostAndPort.getPort(), 5000, null, database);
            return pool::getResource;
        });
    }
}
