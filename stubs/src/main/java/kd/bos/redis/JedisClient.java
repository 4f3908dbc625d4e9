package kd.bos.redis;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.util.Slowlog;

/**
 * Stand-in for the host's kd.bos.redis.JedisClient: the commands the platform sends to one Redis
 * server over a connection, which close() releases.
 */
public class JedisClient implements AutoCloseable {
    protected final Jedis jedis;

    public JedisClient(Jedis jedis) {
        this.jedis = jedis;
    }

    public String type(String key) {
        return jedis.type(key);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public String hget(String key, String field) {
        return jedis.hget(key, field);
    }

    public Map<String, String> hgetAll(String key) {
        return jedis.hgetAll(key);
    }

    public Long hlen(String key) {
        return jedis.hlen(key);
    }

    public Long llen(String key) {
        return jedis.llen(key);
    }

    public Long scard(String key) {
        return jedis.scard(key);
    }

    public Long zcard(String key) {
        return jedis.zcard(key);
    }

    public Long ttl(String key) {
        return jedis.ttl(key);
    }

    public List<String> lrange(String key, long start, long stop) {
        return jedis.lrange(key, start, stop);
    }

    public Set<String> smembers(String key) {
        return jedis.smembers(key);
    }

    public Set<String> zrange(String key, long start, long stop) {
        return jedis.zrange(key, start, stop);
    }

    public List<Slowlog> getLogs(long count) {
        return jedis.slowlogGet(count);
    }

    /**
     * The server's INFO, one map of key to value per section.
     */
    public List<Map> getRedisInfo() {
        List<Map> sections = new ArrayList<>();
        Map<String, String> section = null;
        for (String line : jedis.info().split("\r?\n")) {
            if (line.startsWith("#")) {
                section = new LinkedHashMap<>();
                sections.add(section);
            } else if (section != null && line.contains(":")) {
                section.put(line.substring(0, line.indexOf(':')), line.substring(line.indexOf(':') + 1));
            }
        }
        return sections;
    }

    @Override
    public void close() {
        jedis.close();
    }
}
