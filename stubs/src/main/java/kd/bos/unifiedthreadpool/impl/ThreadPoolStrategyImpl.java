package kd.bos.unifiedthreadpool.impl;

/**
 * Stand-in for the host's kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl: the limits of the
 * host's priority thread pools. The thresholds are the defaults; the limits in force may be set
 * from configuration.
 */
public class ThreadPoolStrategyImpl {
    public static final int THREAD_MAX_THRESHOLD = 500;
    public static final int THREAD_OVERFLOW_THRESHOLD = 200;
    public static final int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 10000;

    private static volatile int maxThreshold = THREAD_MAX_THRESHOLD;
    private static volatile int overflowThreshold = THREAD_OVERFLOW_THRESHOLD;
    private static volatile int taskTypeQueueSizeThreshold = THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD;

    /**
     * The largest maximum size a pool may be given.
     */
    public static int getMaxThreshold() {
        return maxThreshold;
    }

    public static void setMaxThreshold(int threshold) {
        maxThreshold = threshold;
    }

    /**
     * The largest overflow a pool may be given.
     */
    public static int getOverflowThreshold() {
        return overflowThreshold;
    }

    public static void setOverflowThreshold(int threshold) {
        overflowThreshold = threshold;
    }

    /**
     * The largest task-type queue size a pool may be given.
     */
    public static int getTaskTypeQueueSizeThreshold() {
        return taskTypeQueueSizeThreshold;
    }

    public static void setTaskTypeQueueSizeThreshold(int threshold) {
        taskTypeQueueSizeThreshold = threshold;
    }
}
