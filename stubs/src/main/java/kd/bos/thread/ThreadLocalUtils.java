package kd.bos.thread;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the host's kd.bos.thread.ThreadLocalUtils: reads the value a ThreadLocal holds in
 * another thread, from that thread's ThreadLocal map (the JVM must open java.lang to this code:
 * --add-opens java.base/java.lang=ALL-UNNAMED).
 */
public class ThreadLocalUtils {

    /**
     * The value of threadLocal in the given thread, or null when that thread holds none.
     */
    public static Object getThreadLocalValue(Thread thread, ThreadLocal<?> threadLocal) throws ReflectiveOperationException {
        Field mapField = Thread.class.getDeclaredField("threadLocals");
        mapField.setAccessible(true);
        Object map = mapField.get(thread);
        if (map == null) {
            return null;
        }
        Method getEntry = map.getClass().getDeclaredMethod("getEntry", ThreadLocal.class);
        getEntry.setAccessible(true);
        Object entry = getEntry.invoke(map, threadLocal);
        if (entry == null) {
            return null;
        }
        Field value = entry.getClass().getDeclaredField("value");
        value.setAccessible(true);
        return value.get(entry);
    }
}
