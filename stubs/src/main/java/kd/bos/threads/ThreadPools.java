package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.threads.ThreadPools: creates the host's thread pools and keeps
 * them by name.
 */
public class ThreadPools {
    private static final Map<String, ThreadPool> POOLS = new ConcurrentHashMap<>();

    /**
     * Runs the task once on a new thread of that name.
     */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * A new pool of coreSize to maxSize threads that end after a minute without work; it replaces
     * an earlier pool of that name in the list.
     */
    public static ThreadPool newCachedThreadPool(String name, int coreSize, int maxSize) {
        ThreadPool pool = new ThreadPool(name, coreSize, maxSize);
        POOLS.put(name, pool);
        return pool;
    }

    /**
     * Every pool created, by name.
     */
    public static List<ThreadPool> getThreadPools() {
        return new ArrayList<>(POOLS.values());
    }

    /**
     * The pool of that name, or null.
     */
    public static ThreadPool getThreadPool(String name) {
        return POOLS.get(name);
    }
}
