/*
 * Holds one thread's snapshot for the thread views. Identity and stack are fixed at construction,
 * while trace statistics and open spans are attached later through setters and stay null until
 * then. MemSpanInfo is a plain holder whose fields are all preformatted strings.
 */
package kd.bos.eye.api.thread;

import java.util.List;

import kd.bos.eye.api.common.entity.KeyValueEntity;
import kd.bos.trace.tracer.TraceStatistics;

/**
 * A snapshot of one thread of this JVM: its id, name and stack, with the trace statistics and
 * open spans read for it.
 */
public class ThreadInfo {
    private final long threadId;
    private final String threadName;
    /**
     * The caller's array is stored and returned as is, not copied, so the snapshot shares it.
     */
    private final StackTraceElement[] stackTraceElements;
    /**
     * The Thread object itself, alongside the id and name captured with the stack.
     */
    private final Thread thread;
    /**
     * Null until setTraceStatisticList is called.
     */
    private List<TraceStatistics.ThreadTraceStat> traceStatisticList;
    /**
     * Null until setMemSpanInfo is called; one entry per open span.
     */
    private List<MemSpanInfo> memSpanInfo;

    /**
     * No argument is checked, so any of them may be null.
     */
    public ThreadInfo(long threadId, String threadName, StackTraceElement[] stackTraceElements, Thread thread) {
        this.threadId = threadId;
        this.threadName = threadName;
        this.stackTraceElements = stackTraceElements;
        this.thread = thread;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getThreadName() {
        return threadName;
    }

    public StackTraceElement[] getStackTraceElements() {
        return stackTraceElements;
    }

    public Thread getThread() {
        return thread;
    }

    public List<TraceStatistics.ThreadTraceStat> getTraceStatisticList() {
        return traceStatisticList;
    }

    public void setTraceStatisticList(List<TraceStatistics.ThreadTraceStat> traceStatisticList) {
        this.traceStatisticList = traceStatisticList;
    }

    public List<MemSpanInfo> getMemSpanInfo() {
        return memSpanInfo;
    }

    public void setMemSpanInfo(List<MemSpanInfo> memSpanInfo) {
        this.memSpanInfo = memSpanInfo;
    }

    /**
     * A span the thread has open: the method it runs ("type.name"), since when and for how many ms,
     * and the span's tags.
     */
    public static class MemSpanInfo {
        private String executeMethod;
        /**
         * Duration and start time are held as text, already formatted by whoever fills them.
         */
        private String methodDuration;
        private String methodStartTime;
        /**
         * The span's tags as key/value pairs; null until set.
         */
        private List<KeyValueEntity> details;

        public String getExecuteMethod() {
            return executeMethod;
        }

        public void setExecuteMethod(String executeMethod) {
            this.executeMethod = executeMethod;
        }

        public String getMethodDuration() {
            return methodDuration;
        }

        public void setMethodDuration(String methodDuration) {
            this.methodDuration = methodDuration;
        }

        public String getMethodStartTime() {
            return methodStartTime;
        }

        public void setMethodStartTime(String methodStartTime) {
            this.methodStartTime = methodStartTime;
        }

        public List<KeyValueEntity> getDetails() {
            return details;
        }

        public void setDetails(List<KeyValueEntity> details) {
            this.details = details;
        }
    }
}
