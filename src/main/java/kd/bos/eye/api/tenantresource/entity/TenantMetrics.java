/*
 * Bean that the storage's JSON rows are converted into. Every field is a String or a boxed number,
 * so a field missing from a row stays null. TenantMetricsHandler groups samples by accountId and
 * resourceName and sorts them by timestamp. It then uses ip as the series name and getxAxis as the
 * x label.
 */
package kd.bos.eye.api.tenantresource.entity;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One sample of an account's (tenant's) use of a resource queue on one node: the numbers of its
 * active, waiting and rejected requests at timestamp (epoch ms).
 */
public class TenantMetrics {
    private String appName;
    private String ip;
    private String instanceId;
    private String resourceName;
    private String accountId;
    /**
     * Epoch milliseconds: the sort key of the samples and the source of the default x label.
     */
    private Long timestamp;
    /**
     * When set, it is used as the label as it is, instead of the label taken from timestamp.
     */
    private String xAxis;
    private Integer active;
    private Integer waiting;
    private Integer rejected;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public void setResourceName(String resourceName) {
        this.resourceName = resourceName;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * The x-axis label of the sample: the one given, else its time as HH:mm:ss.
     */
    public String getxAxis() {
        // With both xAxis and timestamp null, the label is null.
        if (xAxis == null && timestamp != null) {
            // Formats in the JVM's default time zone, with a new SimpleDateFormat on each call
            // because that class is not thread-safe. Samples from different days at the same time
            // of day get the same label.
            return new SimpleDateFormat("HH:mm:ss").format(new Date(timestamp));
        }
        return xAxis;
    }

    public void setxAxis(String xAxis) {
        this.xAxis = xAxis;
    }

    public Integer getActive() {
        return active;
    }

    public void setActive(Integer active) {
        this.active = active;
    }

    public Integer getWaiting() {
        return waiting;
    }

    public void setWaiting(Integer waiting) {
        this.waiting = waiting;
    }

    public Integer getRejected() {
        return rejected;
    }

    public void setRejected(Integer rejected) {
        this.rejected = rejected;
    }
}
