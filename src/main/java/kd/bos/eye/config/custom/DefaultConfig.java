/*
 * Holds the built-in defaults for monitor settings in a public static list, filled once when the
 * class loads. Each entry pairs a key with a default value kept as a string. It also gives a
 * ConfigModule group, an integer field defined by ConfigInfo, and a description. The entries cover
 * thread dump, operation log, alarm, topology, priority thread pool, dashboard and PMM settings.
 */
package kd.bos.eye.config.custom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

public class DefaultConfig {

    /**
     * This is a mutable ArrayList whose order is the insertion order in the static block below.
     */
    public static final List<ConfigInfo> DEFAULT_CONFIG_LIST = new ArrayList<>();

    static {
        // Numbers and booleans are all stored as strings, so readers must parse them.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.threaddump.termination.showtime", "60", ConfigModule.THREAD_DUMP, 1, "线程运行达到多少秒才会显示终止操作按钮"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.enable", "true", ConfigModule.OP_CONFIG, 2, "操作日志开关"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.oplog.save.days", "30", ConfigModule.OP_CONFIG, 1, "操作日志数据保存天数"));
        //告警
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.enable", "false", ConfigModule.ALARM_CONFIG, 1, "告警开关"));
        // According to its description, the value is in seconds.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.monitor.config.interval", "15", ConfigModule.ALARM_CONFIG, 1, "告警刷新频率（单位秒）"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("ha.mc.config.init", "false", ConfigModule.ALARM_CONFIG, 1, "告警旧配置初始化"));
        //拓扑
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.normal", "5", ConfigModule.TOPOLOGY_CONFIG, 1, "拓扑穿透分析->小于该值(单位秒)为正常"));
        // Per the descriptions, durations under the normal threshold (5 s) count as normal, and
        // those over the slow threshold (10 s) count as slow.
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.topo.threshold.slow", "10", ConfigModule.TOPOLOGY_CONFIG, 1, "拓扑穿透分析->大于该值(单位秒)为慢"));
        //线程池
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.maxsize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_MAX_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1, "优先级线程池,最大线程数最大值"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.overflow.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_OVERFLOW_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1, "优先级线程池,超限线程数最大值"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("priority.threadpool.tasktype.queuesize.max", String.valueOf(ThreadPoolStrategyImpl.THREAD_TASK_TYPE_QUEUE_SIZE_THRESHOLD), ConfigModule.P_THREAD_POOL_CONFIG, 1, "优先级线程池,任务类型队列大小最大值"));
        // 大盘三方配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.type", "prometheus", ConfigModule.DASHBOARD_CONFIG, 1, "大盘指标数据来源"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.dashboard.metric.storage.url", "", ConfigModule.DASHBOARD_CONFIG, 1, "大盘指标数据来源URL"));

        //PMM三方配置
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.url", "", ConfigModule.THIRD_MONITOR_CONFIG, 1, "PMM地址"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.user", "", ConfigModule.THIRD_MONITOR_CONFIG, 1, "PMM用户名"));
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.pmm.password", "", ConfigModule.THIRD_MONITOR_CONFIG, 1, "PMM密码"));

        //线程监控可展示线程数最大值
        DEFAULT_CONFIG_LIST.add(new ConfigInfo("monitor.threaddump.max", "5000", ConfigModule.THREAD_DUMP, 2, "线程监控页面可展示的线程数量最大值（注：若展示数量过多，可能会导致页面加载异常）"));

    }
}
