/*
 * One sample read from a metric document: the metric name, its value, and the appName and
 * instanceId of the reporter.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * One sample of a metric document: the metric's value and the instance that reported it.
 */
public class MetricsResultData {

    private String metrics;

    /**
     * A primitive double, so an unset value reads as 0 rather than null, unlike BaseMetricsResult.
     */
    private double val;

    private String appName;

    private String instanceId;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public double getVal() {
        return val;
    }

    public void setVal(double val) {
        this.val = val;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }
}
