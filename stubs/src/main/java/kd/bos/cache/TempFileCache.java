package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

import redis.clients.jedis.Jedis;
import kd.bos.redis.pool.Pool0;

/**
 * Stand-in for the host's kd.bos.cache.TempFileCache: temporary files shared by the cluster, kept
 * on Redis for a given time and found again by the URL that saving them gives.
 */
public class TempFileCache {
    private static final String PREFIX = "tempfile:";

    private final Pool0<Jedis> pool;

    TempFileCache(Pool0<Jedis> pool) {
        this.pool = pool;
    }

    /**
     * Stores the stream's bytes for ttlSeconds and returns the URL to read them with.
     */
    public String saveAsUrl(String fileName, InputStream in, int ttlSeconds) {
        String url = PREFIX + UUID.randomUUID() + "/" + fileName;
        try (Jedis jedis = pool.getResource()) {
            jedis.setex(url.getBytes(StandardCharsets.UTF_8), ttlSeconds, IOUtils.toByteArray(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public boolean exists(String url) {
        try (Jedis jedis = pool.getResource()) {
            return jedis.exists(url.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The stored bytes, or null when the file is not (or no longer) there.
     */
    public InputStream getInputStream(String url) {
        try (Jedis jedis = pool.getResource()) {
            byte[] bytes = jedis.get(url.getBytes(StandardCharsets.UTF_8));
            return bytes == null ? null : new ByteArrayInputStream(bytes);
        }
    }
}
