package kd.bos.eye.api.threadpool;

import java.util.Map;

import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Hands the thread-pool limits of the config centre (config module P_THREAD_POOL_CONFIG) to the
 * host's pool strategy, now and after each change.
 */
public class ThreadPoolInfoHook {
    public static final String MAX_SIZE_MAX = "priority.threadpool.maxsize.max";
    public static final String OVERFLOW_MAX = "priority.threadpool.overflow.max";
    public static final String TASK_TYPE_QUEUE_SIZE_MAX = "priority.threadpool.tasktype.queuesize.max";

    public static void registerHook() {
        new EyeConfigService(ConfigModule.P_THREAD_POOL_CONFIG.name()).watch(ThreadPoolInfoHook::apply);
    }

    private static void apply(Map<String, String> config) {
        ThreadPoolStrategyImpl.setMaxThreshold(limit(config, MAX_SIZE_MAX, ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD));
        ThreadPoolStrategyImpl.setOverflowThreshold(limit(config, OVERFLOW_MAX, ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD));
        ThreadPoolStrategyImpl.setTaskTypeQueueSizeThreshold(limit(config, TASK_TYPE_QUEUE_SIZE_MAX, ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD));
    }

    private static int limit(Map<String, String> config, String key, int defaultValue) {
        String value = config.get(key);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }
}
