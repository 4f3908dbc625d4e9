/*
 * A plain bean with no logic: setters store the reference they are given without copying or
 * checks, and getters hand it back, so callers share the lists and map they pass in.
 */
package kd.bos.eye.api.thread.entity;

import java.util.List;
import java.util.Map;

/**
 * One node's thread dump: its threads, the thread counts per state and group, and its deadlocked
 * threads as HTML fragments (null when there is no deadlock).
 */
public class AllThreadDumpInfo {
    private List<ThreadDumpInfo> threadDumpInfoList;
    /**
     * Each value's total and per-group counts are set by the caller; nothing here keeps them in
     * line with the thread list.
     */
    private Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap;
    /**
     * Readers must test for null, not only for emptiness, before iterating.
     */
    private List<String> deadLockList;

    public List<ThreadDumpInfo> getThreadDumpInfoList() {
        return threadDumpInfoList;
    }

    public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
        this.threadDumpInfoList = threadDumpInfoList;
    }

    public Map<String, ThreadDumpInfo.ThreadDumpStatistic> getThreadDumpStatisticMap() {
        return threadDumpStatisticMap;
    }

    public void setThreadDumpStatisticMap(Map<String, ThreadDumpInfo.ThreadDumpStatistic> threadDumpStatisticMap) {
        this.threadDumpStatisticMap = threadDumpStatisticMap;
    }

    public List<String> getDeadLockList() {
        return deadLockList;
    }

    public void setDeadLockList(List<String> deadLockList) {
        this.deadLockList = deadLockList;
    }
}
