package kd.bos.trace.tracer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Stand-in for the host's kd.bos.trace.tracer.TraceStatistics: per thread and call type (e.g.
 * "DB", "BOSSchedule"), how often the calls ran and how long they took.
 */
public class TraceStatistics {
    private static final Map<Thread, Map<String, ThreadTraceStat>> STATS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * Counts one call of this type on the current thread, begun at startTime (epoch ms), that took
     * costTime ms.
     */
    public static void record(String type, long startTime, long costTime) {
        Map<String, ThreadTraceStat> stats = STATS.computeIfAbsent(Thread.currentThread(), thread -> new LinkedHashMap<>());
        synchronized (stats) {
            ThreadTraceStat stat = stats.computeIfAbsent(type, ThreadTraceStat::new);
            stat.execCount++;
            stat.totalDuration += costTime;
            stat.lastStartTime = startTime;
            stat.lastCostTime = costTime;
        }
    }

    /**
     * A copy of the thread's statistics, one entry per call type; empty when it recorded none.
     */
    public static List<ThreadTraceStat> getThreadTraceStatisticInfo(Thread thread) {
        List<ThreadTraceStat> list = new ArrayList<>();
        Map<String, ThreadTraceStat> stats = STATS.get(thread);
        if (stats != null) {
            synchronized (stats) {
                for (ThreadTraceStat stat : stats.values()) {
                    list.add(stat.copy());
                }
            }
        }
        return list;
    }

    /**
     * The statistics of one call type on one thread.
     */
    public static class ThreadTraceStat {
        private String type;
        private int execCount;
        private long totalDuration;
        private long lastStartTime;
        private long lastCostTime;

        public ThreadTraceStat() {
        }

        public ThreadTraceStat(String type) {
            this.type = type;
        }

        private ThreadTraceStat copy() {
            ThreadTraceStat copy = new ThreadTraceStat(type);
            copy.execCount = execCount;
            copy.totalDuration = totalDuration;
            copy.lastStartTime = lastStartTime;
            copy.lastCostTime = lastCostTime;
            return copy;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public int getExecCount() {
            return execCount;
        }

        public void setExecCount(int execCount) {
            this.execCount = execCount;
        }

        public long getTotalDuration() {
            return totalDuration;
        }

        public void setTotalDuration(long totalDuration) {
            this.totalDuration = totalDuration;
        }

        public long getAvgDuration() {
            return execCount == 0 ? 0 : totalDuration / execCount;
        }

        public long getLastStartTime() {
            return lastStartTime;
        }

        public void setLastStartTime(long lastStartTime) {
            this.lastStartTime = lastStartTime;
        }

        public long getLastCostTime() {
            return lastCostTime;
        }

        public void setLastCostTime(long lastCostTime) {
            this.lastCostTime = lastCostTime;
        }
    }
}
