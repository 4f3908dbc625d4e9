package kd.bos.govern.timeout;

/**
 * Stand-in for the host's kd.bos.govern.timeout.ThreadTimeoutService: where the thread-timeout
 * manager reads its settings.
 */
public interface ThreadTimeoutService {

    /**
     * The setting of this key, or null when none is set.
     */
    String getConfig(String key);
}
