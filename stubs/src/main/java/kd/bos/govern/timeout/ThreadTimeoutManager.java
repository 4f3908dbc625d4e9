package kd.bos.govern.timeout;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.govern.eventdata.types.TerminationEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host's kd.bos.govern.timeout.ThreadTimeoutManager: the requests running on
 * this node's threads (by type and trace id) and the SQL statement each thread runs, so that a
 * request can be stopped (its thread interrupted) or its statement cancelled.
 */
public class ThreadTimeoutManager {
    private static final Log log = LogFactory.getLog(ThreadTimeoutManager.class);
    private static final Map<String, Thread> REQUESTS = new ConcurrentHashMap<>();
    private static final Map<Thread, Statement> STATEMENTS = new ConcurrentHashMap<>();
    private static volatile ThreadTimeoutService threadTimeoutService = System::getProperty;

    public static void setThreadTimeoutService(ThreadTimeoutService service) {
        threadTimeoutService = service;
    }

    public static ThreadTimeoutService getThreadTimeoutService() {
        return threadTimeoutService;
    }

    /**
     * A request of this type (e.g. "http", "RpcRequest") with this trace id runs on the current
     * thread until unregister.
     */
    public static void register(String type, String traceId) {
        REQUESTS.put(type + "/" + traceId, Thread.currentThread());
    }

    public static void unregister(String type, String traceId) {
        REQUESTS.remove(type + "/" + traceId, Thread.currentThread());
    }

    /**
     * The current thread runs this statement until unregisterSql.
     */
    public static void registerSql(Statement statement) {
        STATEMENTS.put(Thread.currentThread(), statement);
    }

    public static void unregisterSql() {
        STATEMENTS.remove(Thread.currentThread());
    }

    public static Thread getThreadByTraceId(String traceId, String type) {
        return REQUESTS.get(type + "/" + traceId);
    }

    /**
     * Stops the request: cancels the statement its thread runs, if any, and interrupts the thread.
     */
    public static void terminateRequest(TerminationEvent event, String traceId, long threadId, String threadName) {
        Thread thread = findThread(threadId, threadName);
        Statement statement = STATEMENTS.get(thread);
        if (statement != null) {
            cancel(statement);
        }
        thread.interrupt();
        log.info("Request {} on thread {} terminated ({})", traceId, threadName, event.getName());
    }

    /**
     * Cancels the SQL statement the thread runs.
     */
    public static void terminateSql(TerminationEvent event, String traceId, long threadId, String threadName) {
        Thread thread = findThread(threadId, threadName);
        Statement statement = STATEMENTS.get(thread);
        if (statement == null) {
            throw new IllegalStateException("Thread " + threadName + " runs no SQL");
        }
        cancel(statement);
        log.info("SQL of request {} on thread {} cancelled ({})", traceId, threadName, event.getName());
    }

    private static Thread findThread(long threadId, String threadName) {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getId() == threadId && thread.getName().equals(threadName)) {
                return thread;
            }
        }
        throw new IllegalArgumentException("No thread " + threadId + " named " + threadName);
    }

    private static void cancel(Statement statement) {
        try {
            statement.cancel();
        } catch (SQLException e) {
            throw new IllegalStateException("Cancelling the statement failed: " + e.getMessage(), e);
        }
    }
}
