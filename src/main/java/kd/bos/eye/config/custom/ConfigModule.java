/*
 * Lists the modules under which the custom config keys are grouped.
 */
package kd.bos.eye.config.custom;

/**
 * The modules that group the custom configs.
 */
public enum ConfigModule {
    THREAD_DUMP, OP_CONFIG, ALARM_CONFIG, TOPOLOGY_CONFIG, P_THREAD_POOL_CONFIG, DASHBOARD_CONFIG, THIRD_MONITOR_CONFIG
}
