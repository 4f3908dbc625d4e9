package kd.bos.redis.xcache;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;

/**
 * Stand-in for the host's kd.bos.redis.xcache.XCacheJedisClientCreator: an unpooled connection to
 * an xcache server ("host:port[/...]"), which speaks the Redis protocol.
 */
public class XCacheJedisClientCreator {

    public static Jedis create(String url) {
        String address = url.contains("/") ? url.substring(0, url.indexOf('/')) : url;
        HostAndPort hostAndPort = HostAndPort.from(address);
        return new Jedis(hostAndPort.getHost(), hostAndPort.getPort());
    }
}
