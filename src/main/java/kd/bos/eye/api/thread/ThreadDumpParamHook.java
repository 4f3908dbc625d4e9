/*
 * Caches the thread-dump settings pushed by the unified config service and falls back to the
 * config manager for keys never pushed.
 */
package kd.bos.eye.api.thread;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigModule;

/**
 * Keeps the thread-dump settings (config module THREAD_DUMP) that the unified config pushes,
 * following their changes.
 */
public class ThreadDumpParamHook {
    private static final Map<String, String> values = new ConcurrentHashMap<>();

    public static void registerHook() {
        // Must run before any push can be seen; each pushed key/value overwrites the cached one.
        UnifiedConfigManager.getEyeConfigService().watch(values::put);
    }

    /**
     * The key's pushed value, else the stored one this node loaded at start, else its default;
     * null for a key of none of them.
     */
    public static String getValue(String key) {
        String value = values.get(key);
        // A pushed value wins over the manager's.
        return value != null ? value : UnifiedConfigManager.getValue(ConfigModule.THREAD_DUMP, key);
    }
}
