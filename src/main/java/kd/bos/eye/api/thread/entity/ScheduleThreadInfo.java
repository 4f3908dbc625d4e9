/*
 * Plain data holder for statistics about a scheduled task's thread: when its last run began, how
 * long it took, the average run time and the number of runs.
 */
package kd.bos.eye.api.thread.entity;

/**
 * 定时任务线程信息
 */
public class ScheduleThreadInfo 
{
    // 最后一次任务开始时间
    private String lastTaskStartTime;
    // 最后一次任务执行耗时
    private String lastTaskDuration;
    // 任务平均执行耗时
    private String taskAvgDuration;
    // 任务执行次数
    private int taskExecuteCount;

    /**
     * Times and durations are held as strings, so their format is whatever the setting code uses;
     * nothing here parses or checks them.
     */
    public String getLastTaskStartTime() {
        return lastTaskStartTime;
    }

    public void setLastTaskStartTime(String lastTaskStartTime) {
        this.lastTaskStartTime = lastTaskStartTime;
    }

    public String getLastTaskDuration() {
        return lastTaskDuration;
    }

    public void setLastTaskDuration(String lastTaskDuration) {
        this.lastTaskDuration = lastTaskDuration;
    }

    public String getTaskAvgDuration() {
        return taskAvgDuration;
    }

    public void setTaskAvgDuration(String taskAvgDuration) {
        this.taskAvgDuration = taskAvgDuration;
    }

    /**
     * Stays 0 until a value is set.
     */
    public int getTaskExecuteCount() {
        return taskExecuteCount;
    }

    public void setTaskExecuteCount(int taskExecuteCount) {
        this.taskExecuteCount = taskExecuteCount;
    }
}
