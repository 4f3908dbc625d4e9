package kd.bos.threads;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Stand-in for the host's kd.bos.threads.ThreadPool: a named pool of worker threads. Up to its
 * maximum size of threads run tasks; the pool queues up to taskTypeQueueSize tasks, and while the
 * queue is full it starts up to overflow further threads.
 */
public class ThreadPool {
    private final String name;
    private final TaskQueue queue = new TaskQueue();
    private final ThreadPoolExecutor executor;
    private volatile int maxSize;
    private volatile int overflow;

    ThreadPool(String name, int coreSize, int maxSize) {
        this.name = name;
        this.maxSize = maxSize;
        AtomicInteger count = new AtomicInteger();
        executor = new ThreadPoolExecutor(coreSize, maxSize, 60, TimeUnit.SECONDS, queue, task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        executor.allowCoreThreadTimeOut(true);
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    public String getName() {
        return name;
    }

    public int getCoreSize() {
        return executor.getCorePoolSize();
    }

    public int getMaxSize() {
        return maxSize;
    }

    public synchronized void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
        resize();
    }

    public int getOverflow() {
        return overflow;
    }

    public synchronized void setOverflow(int overflow) {
        this.overflow = overflow;
        resize();
    }

    public int getTaskTypeQueueSize() {
        return queue.capacity;
    }

    public void setTaskTypeQueueSize(int taskTypeQueueSize) {
        queue.capacity = taskTypeQueueSize;
    }

    /**
     * Threads the pool has now.
     */
    public int getPoolSize() {
        return executor.getPoolSize();
    }

    /**
     * Threads running a task now.
     */
    public int getActiveCount() {
        return executor.getActiveCount();
    }

    /**
     * Tasks waiting in the queue.
     */
    public int getQueueSize() {
        return queue.size();
    }

    public long getCompletedTaskCount() {
        return executor.getCompletedTaskCount();
    }

    private void resize() {
        int max = maxSize + overflow;
        if (max < executor.getCorePoolSize()) {
            executor.setCorePoolSize(max);
        }
        executor.setMaximumPoolSize(max);
    }

    /**
     * Refuses a task while it holds capacity tasks, so that the executor starts another thread.
     */
    private static final class TaskQueue extends LinkedBlockingQueue<Runnable> {
        private volatile int capacity = ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD;

        @Override
        public boolean offer(Runnable task) {
            return size() < capacity && super.offer(task);
        }
    }
}
