package kd.bos.redis;

/**
 * Stand-in for the host's kd.bos.redis.RedisProtocols: which cache URLs speak to xcache servers
 * ("xcache:host:port", "xcache_mservice:group:port") rather than to Redis ("host:port").
 */
public class RedisProtocols {

    public static boolean isXCache(String url) {
        return url != null && url.toLowerCase().startsWith("xcache");
    }
}
