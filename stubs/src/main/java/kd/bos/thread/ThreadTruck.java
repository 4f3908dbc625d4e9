package kd.bos.thread;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host's kd.bos.thread.ThreadTruck: values carried by the current thread until
 * closed.
 */
public class ThreadTruck implements AutoCloseable {
    private static final ThreadLocal<ThreadTruck> CURRENT = ThreadLocal.withInitial(ThreadTruck::new);

    private final Map<String, Object> values = new HashMap<>();

    public static ThreadTruck current() {
        return CURRENT.get();
    }

    public static void put(String key, Object value) {
        current().values.put(key, value);
    }

    @Override
    public void close() {
        values.clear();
        CURRENT.remove();
    }
}
