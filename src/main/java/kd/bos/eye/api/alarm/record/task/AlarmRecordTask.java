/*
 * Runs one pass of alarm checking on this node. If alarms are enabled and a database is
 * configured, it walks this node's copy of the alarm configurations, reads each enabled
 * configuration's metric from the local registry and compares it with the condition. The
 * open-record lookup makes the records edge-triggered: one ALARM record per configuration and
 * instance while the condition holds, recovered on the first pass that finds it cleared.
 */
package kd.bos.eye.api.alarm.record.task;

import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Metric;

import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.vo.AlarmConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;

/**
 * The periodic alarm job of a node: while alarms are on (unified config ha.monitor.config.enable),
 * each enabled alarm configuration is checked against the metric of this node's registry (a
 * gauge's number, or a counter's or meter's count). A met condition opens a record in state ALARM
 * for this instance (column fip holds the instance id, as the alarm gauges count them), unless one
 * is open; an unmet one sets the open record to RECOVERED.
 */
public class AlarmRecordTask implements Runnable {
    public static final String ALARM_ENABLE_KEY = "ha.monitor.config.enable";
    private static final Log log = LogFactory.getLog(AlarmRecordTask.class);

    @Override
    public void run() {
        // The property is read on every run, so switching it takes effect on the next pass; it
        // defaults to off.
        if (!Boolean.parseBoolean(System.getProperty(ALARM_ENABLE_KEY, "false")) || !DBHelper.dbIsConfigured()) {
            return;
        }
        String instanceId = Instance.getInstanceId();
        // The class lock stops two overlapping runs on this node from both finding no open record
        // and inserting twice.
        synchronized (AlarmRecordTask.class) {
            for (AlarmConfig config : AlarmConfigManager.getAlarmConfigs()) {
                // Disabled configurations and metrics without a number are skipped, leaving any
                // open record as it is.
                Double value = config.isEnable() ? value(config.getMetric()) : null;
                if (value == null) {
                    continue;
                }
                String alarming = AlarmRecordDbHelper.findAlarmingRecord(config.getId(), instanceId);
                // Example: operator > with threshold 80 and value 92 opens a record with content
                // "<metric> = 92.0 (> 80.0)". A later pass at 70 recovers it, and a pass at 95
                // while it is open does nothing.
                if (config.isAlarm(value) && alarming == null) {
                    AlarmRecordDbHelper.insertAlarmRecord(config, instanceId,
                            config.getMetric() + " = " + value + " (" + config.getOperator() + " " + config.getThreshold() + ")");
                    log.info("Alarm " + config.getName() + " on " + instanceId + ": " + config.getMetric() + " = " + value);
                } else if (!config.isAlarm(value) && alarming != null) {
                    AlarmRecordDbHelper.recoverRecord(alarming);
                }
            }
        }
    }

    /**
     * The metric's number on this node, or null when there is no such metric or no number.
     */
    private static Double value(String name) {
        Metric metric = MetricSystem.getMetricRegistry().getMetrics().get(name);
        if (metric instanceof Gauge) {
            Object value = ((Gauge<?>) metric).getValue();
            return value instanceof Number ? ((Number) value).doubleValue() : null;
        }
        // Counters, meters, histograms and timers all implement Counting, so their count is used;
        // any other metric, or a missing name, gives null.
        return metric instanceof Counting ? (double) ((Counting) metric).getCount() : null;
    }
}
