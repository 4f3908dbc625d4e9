/*
 * A process-wide singleton over one distributed cache region, in which each token maps to a map of
 * string fields. Every store, and every explicit expireAfter call, restarts the session's timeout.
 * get treats an empty field map as no session.
 */
package kd.bos.eye.auth;

import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionableCache;

/**
 * The login sessions, shared by every eye node through the distributed session cache. A session
 * is a map of fields under its token and lasts monitor.session.timeout seconds (1800) after its
 * last use.
 */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    /**
     * All sessions live in the monitor-session region of the common cache factory.
     */
    private final DistributeSessionableCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionableCache("monitor-session");

    public static SessionStore get() {
        return INSTANCE;
    }

    public DistributeSessionableCache getCache() {
        return cache;
    }

    public boolean exists(String token) {
        return get(token) != null;
    }

    /**
     * The session's fields, or null when there is no such session.
     */
    public Map<String, String> get(String token) {
        // A null token returns null without a cache call.
        if (token == null) {
            return null;
        }
        Map<String, String> info = cache.getAll(token);
        // An empty field map is reported as null, so a session stored with no fields counts as
        // absent.
        return info.isEmpty() ? null : info;
    }

    public void store(String token, Map<String, String> info) {
        cache.put(token, info);
        // Expiry is set after the put so that it applies to the stored entry.
        expireAfter(token);
    }

    public void remove(String token) {
        cache.remove(token);
    }

    public void expireAfter(String token) {
        // The property is read on every call; a missing or non-numeric value falls back to 1800.
        cache.expireAfter(token, Integer.getInteger("monitor.session.timeout", 1800));
    }
}
