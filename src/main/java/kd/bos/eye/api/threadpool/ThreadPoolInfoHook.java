/*
 * registerHook first applies the three limits from JVM system properties, then registers apply as
 * a watcher so every later config change passes through it too. apply ignores keys other than the
 * three, and limit turns the text into the threshold handed to ThreadPoolStrategyImpl.
 */
package kd.bos.eye.api.threadpool;

import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Hands the thread-pool limits of the unified config (module P_THREAD_POOL_CONFIG) to the host's
 * pool strategy, now and after each change.
 */
public class ThreadPoolInfoHook {
    public static final String MAX_SIZE_MAX = "priority.threadpool.maxsize.max";
    public static final String OVERFLOW_MAX = "priority.threadpool.overflow.max";
    public static final String TASK_TYPE_QUEUE_SIZE_MAX = "priority.threadpool.tasktype.queuesize.max";

    public static void registerHook() {
        for (String key : new String[]{MAX_SIZE_MAX, OVERFLOW_MAX, TASK_TYPE_QUEUE_SIZE_MAX}) {
            apply(key, System.getProperty(key));
        }
        UnifiedConfigManager.getEyeConfigService().watch(ThreadPoolInfoHook::apply);
    }

    private static void apply(String key, String value) {
        if (MAX_SIZE_MAX.equals(key)) {
            ThreadPoolStrategyImpl.setMaxThreshold(limit(value, ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD));
        } else if (OVERFLOW_MAX.equals(key)) {
            ThreadPoolStrategyImpl.setOverflowThreshold(limit(value, ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD));
        } else if (TASK_TYPE_QUEUE_SIZE_MAX.equals(key)) {
            ThreadPoolStrategyImpl.setTaskTypeQueueSizeThreshold(limit(value, ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD));
        }
    }

    private static int limit(String value, int defaultValue) {
        // Blank or missing text falls back to the strategy's default; otherwise the trimmed text
        // is parsed, so " 64 " gives 64 and "abc" throws NumberFormatException to the caller.
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
