package kd.bos.slowlog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's kd.bos.slowlog.SlowLogger: the host's logger of slow operations (its
 * lines carry the class name kd.bos.slowlog.SlowLogger and the type, e.g. "SlowLogger-JDBC"). It
 * keeps, per type (WEB, RPC, JDBC), how many slow operations this JVM has logged. Here the host's
 * statements (DB, the storage statements) log themselves as JDBC when they take at least
 * slowlog.threshold.ms (1000) milliseconds; no host web or RPC requests run in this process.
 */
public class SlowLogger {
    private static final Map<String, AtomicLong> TOTALS = new ConcurrentHashMap<>();

    public static void log(String type, long costMs) {
        if (costMs >= Long.getLong("slowlog.threshold.ms", 1000L)) {
            TOTALS.computeIfAbsent(type, t -> new AtomicLong()).incrementAndGet();
        }
    }

    public static long getTotal(String type) {
        AtomicLong total = TOTALS.get(type);
        return total == null ? 0L : total.get();
    }
}
