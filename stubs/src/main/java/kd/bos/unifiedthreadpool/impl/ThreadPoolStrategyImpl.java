package kd.bos.unifiedthreadpool.impl;

/**
 * Stand-in for the host's kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl: the limits of the
 * host's priority thread pools.
 */
public class ThreadPoolStrategyImpl {
    public static final int THREAD_MAX_THRESHOLD = 500;
    public static final int THREAD_OVERFLOW_THRESHOLD = 200;
    public static final int THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD = 10000;
}
