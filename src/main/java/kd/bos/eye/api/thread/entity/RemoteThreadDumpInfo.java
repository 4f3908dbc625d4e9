/*
 * Serializable holder that pairs a thread id with a list of ThreadDumpInfo entries; the setter
 * stores the list reference as passed.
 */
package kd.bos.eye.api.thread.entity;

import java.io.Serializable;
import java.util.List;

public class RemoteThreadDumpInfo implements Serializable {
    private long threadId;
    private List<ThreadDumpInfo> threadDumpInfoList;

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public List<ThreadDumpInfo> getThreadDumpInfoList() {
        return threadDumpInfoList;
    }

    public void setThreadDumpInfoList(List<ThreadDumpInfo> threadDumpInfoList) {
        this.threadDumpInfoList = threadDumpInfoList;
    }
}
