package kd.bos.trace.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.trace.core.MemSpan: one traced call (its type, e.g. "DB" or
 * "RPC", its name and its tags) while it runs.
 */
public class MemSpan {
    private final String type;
    private final String name;
    private final Map<String, String> tags = new ConcurrentHashMap<>();

    public MemSpan(String type, String name) {
        this.type = type;
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Map<String, String> tags() {
        return tags;
    }

    public MemSpan tag(String key, String value) {
        tags.put(key, value);
        return this;
    }
}
