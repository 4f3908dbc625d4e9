package kd.bos.threads;

/**
 * Stand-in for the host's kd.bos.threads.ThreadPools.
 */
public class ThreadPools {

    /**
     * Runs the task once on a new thread of that name.
     */
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
