/*
 * A plain carrier for one stop request with no logic: setters store what they get and getters
 * return it, with no check that type is one of the listed values or that duration is numeric.
 */
package kd.bos.eye.api.thread.timeout;

/**
 * A request to stop a thread's work: the node (ip, monitor port), the thread (id, name), the
 * trace id of its request, what to stop (type "sql", "http" or "rpc"), what it runs (method) and
 * for how long (duration, ms), the trace id of the stop operation, and whether to record it in
 * the op log.
 */
public class ThreadTimeoutInfo {
    private String ip;
    private String monitorPort;
    /**
     * Primitive, so an unset thread id reads as 0.
     */
    private long threadId;
    private String threadName;
    private String traceId;
    /**
     * Distinct from traceId: traceId names the request running on the thread, this one the stop
     * operation itself, so the two must not be swapped.
     */
    private String terminateTraceId;
    /**
     * Stored as free text; nothing here rejects a value other than sql, http or rpc, so receivers
     * must handle unknown types.
     */
    private String type;
    private String duration;
    private String method;
    /**
     * Defaults to false, so no op log entry is asked for unless the sender sets it.
     */
    private boolean recordOplog;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMonitorPort() {
        return monitorPort;
    }

    public void setMonitorPort(String monitorPort) {
        this.monitorPort = monitorPort;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public void setThreadName(String threadName) {
        this.threadName = threadName;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getTerminateTraceId() {
        return terminateTraceId;
    }

    public void setTerminateTraceId(String terminateTraceId) {
        this.terminateTraceId = terminateTraceId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public boolean isRecordOplog() {
        return recordOplog;
    }

    public void setRecordOplog(boolean recordOplog) {
        this.recordOplog = recordOplog;
    }
}
