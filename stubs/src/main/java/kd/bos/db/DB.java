package kd.bos.db;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the host's kd.bos.db.DB. Ids are increasing longs that stay below 2^53, so that a
 * browser reads them exactly: milliseconds since 2020 shifted by 12 bits, with the node number
 * (setting "db.id.node", 0-15) in bits 8-11 and a counter below.
 */
public class DB {
    private static final long EPOCH = 1577836800000L;
    private static final long NODE = Long.getLong("db.id.node", 0L) & 0xF;
    private static final AtomicLong LAST = new AtomicLong();

    public static long genLongId(String table) {
        while (true) {
            long last = LAST.get();
            long next = Math.max(((System.currentTimeMillis() - EPOCH) << 12) | (NODE << 8), last + 1);
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static String genStringId(String table) {
        return String.valueOf(genLongId(table));
    }
}
