package kd.bos.redis.analysis;

/**
 * Stand-in for the host's kd.bos.redis.analysis.KeySummary: a key, its type and its size in bytes.
 */
public class KeySummary {
    private final String key;
    private final String type;
    private final long bytes;

    public KeySummary(String key, String type, long bytes) {
        this.key = key;
        this.type = type;
        this.bytes = bytes;
    }

    public String getKey() {
        return key;
    }

    public String getType() {
        return type;
    }

    public long getBytes() {
        return bytes;
    }
}
