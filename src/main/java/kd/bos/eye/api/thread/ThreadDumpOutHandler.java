/*
 * Builds a jstack-style text dump from the platform ThreadMXBean and serves it over HTTP. dump()
 * first indexes live Thread objects by id to add the daemon flag and priority, which the MXBean
 * data lacks. It then walks each ThreadInfo frame by frame, placing the lock wait under the top
 * frame and each held monitor under the frame that locked it. Deadlocks found by the MXBean are
 * appended last.
 */
package kd.bos.eye.api.thread;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadMXBean;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The full thread dump of this JVM as plain text, in the form of jstack: each thread with its
 * state, stack, the monitors it holds or waits for and its locked synchronizers, then any
 * deadlock.
 */
public class ThreadDumpOutHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Encoded up front so that the Content-Length below counts UTF-8 bytes, not chars.
        byte[] bytes = dump().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    static String dump() {
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        // ThreadInfo carries no daemon flag or priority, so live threads are indexed by id to look
        // them up.
        Map<Long, Thread> threads = new HashMap<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            threads.put(thread.getId(), thread);
        }
        StringBuilder text = new StringBuilder("Full thread dump ").append(System.getProperty("java.vm.name"))
                .append(" (").append(System.getProperty("java.vm.version")).append("):\n\n");
        // Monitor and synchronizer details are requested only where the JVM supports them;
        // otherwise those arrays come back empty and their lines are left out.
        for (java.lang.management.ThreadInfo info : mxBean.dumpAllThreads(mxBean.isObjectMonitorUsageSupported(), mxBean.isSynchronizerUsageSupported())) {
            Thread thread = threads.get(info.getThreadId());
            text.append('"').append(info.getThreadName()).append("\" #").append(info.getThreadId());
            // A thread absent from the earlier snapshot, for example one started in between, gets
            // no daemon or prio part.
            if (thread != null) {
                text.append(thread.isDaemon() ? " daemon" : "").append(" prio=").append(thread.getPriority());
            }
            text.append("\n   java.lang.Thread.State: ").append(info.getThreadState()).append('\n');
            StackTraceElement[] stack = info.getStackTrace();
            for (int depth = 0; depth < stack.length; depth++) {
                text.append("\tat ").append(stack[depth]).append('\n');
                // The lock being waited for belongs to the innermost frame, so it is printed once,
                // after depth 0; BLOCKED reads as waiting to lock, any other state as waiting on.
                if (depth == 0 && info.getLockInfo() != null) {
                    text.append(info.getThreadState() == Thread.State.BLOCKED ? "\t- waiting to lock " : "\t- waiting on ")
                            .append(lock(info.getLockInfo()));
                    if (info.getLockOwnerName() != null) {
                        text.append(" owned by \"").append(info.getLockOwnerName()).append("\" #").append(info.getLockOwnerId());
                    }
                    text.append('\n');
                }
                for (MonitorInfo monitor : info.getLockedMonitors()) {
                    // A monitor is printed under the frame whose index equals its locked depth;
                    // for example, depth 2 lands after the third at line.
                    if (monitor.getLockedStackDepth() == depth) {
                        text.append("\t- locked ").append(lock(monitor)).append('\n');
                    }
                }
            }
            LockInfo[] synchronizers = info.getLockedSynchronizers();
            if (synchronizers.length > 0) {
                text.append("\n   Locked ownable synchronizers:\n");
                for (LockInfo synchronizer : synchronizers) {
                    text.append("\t- ").append(lock(synchronizer)).append('\n');
                }
            }
            text.append('\n');
        }
        // Null means no deadlock, so the section is omitted.
        long[] deadlocked = mxBean.findDeadlockedThreads();
        if (deadlocked != null) {
            text.append("Found one Java-level deadlock:\n=============================\n");
            for (java.lang.management.ThreadInfo info : mxBean.getThreadInfo(deadlocked)) {
                text.append('"').append(info.getThreadName()).append("\":\n  waiting to lock ").append(lock(info.getLockInfo()))
                        .append(",\n  which is held by \"").append(info.getLockOwnerName()).append("\"\n");
            }
        }
        return text.toString();
    }

    private static String lock(LockInfo lock) {
        return "<0x" + Integer.toHexString(lock.getIdentityHashCode()) + "> (a " + lock.getClassName() + ")";
    }
}
