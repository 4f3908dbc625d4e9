/*
 * Holder pairing a metric name with one value.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

/**
 * One value of a metric: a maximum, an average or the latest sample.
 */
public class BaseMetricsResult {

    private String metrics;

    /**
     * Boxed, so it stays null when no value was set.
     */
    private Double val;

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
    }

    public Double getVal() {
        return val;
    }

    public void setVal(Double val) {
        this.val = val;
    }
}
