/*
 * Holds what a metric query needs: the metric name, the window, the instance filters, the fields
 * and page size of the hits, a fixed ascending sort and a zero delay. getIndices turns the window
 * and the running cluster's name into the daily index names, so a query touches only the days it
 * covers.
 */
package kd.bos.eye.api.dashboard.metrics.entity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.instance.Instance;

import org.elasticsearch.search.sort.SortOrder;

/**
 * The window, filters and paging of a query on the metric documents, which lie in the daily
 * indices &lt;cluster name in lower case&gt;-metrics-yyyy-MM-dd.
 */
public class MetricsCondition {

    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    private String metrics;

    private String appName;

    private String instanceId;

    private String ip;

    private Date start;

    private Date end;

    /**
     * Starts as an empty array rather than null, so readers can pass it on without a null check
     * unless a caller sets null.
     */
    private String[] includeFieldsResult = new String[0];

    /**
     * Stays 0 when never set.
     */
    private int pageSize;

    /**
     * Final with no setter, so every query sorts the same way.
     */
    private final SortOrder sortOrder = SortOrder.ASC;

    /**
     * Final with no setter, so getRealDelayTime always returns 0.
     */
    private final int realDelayTime = 0;

    /**
     * Reads a time of the dashboard, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC.
     */
    public Date stringToDate(String time) throws ParseException {
        // A new formatter is built per call because SimpleDateFormat keeps mutable parse state.
        // The Z in the text is a literal, so setTimeZone fixes the zone to UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time);
    }

    /**
     * The daily metric indices of the window.
     */
    public String[] getIndices() {
        // Lower-cased with Locale.ROOT so the prefix does not change with the server's default
        // locale. Elasticsearch index names must be lower case.
        String prefix = Instance.getClusterName().toLowerCase(Locale.ROOT) + METRIC_INDEX_KEYWORD;
        // A null end means now, so an open window runs to the current day.
        return MetricsUtils.getIndices(prefix, start, end == null ? new Date() : end);
    }

    public String getMetrics() {
        return metrics;
    }

    public void setMetrics(String metrics) {
        this.metrics = metrics;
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

    public String getIp() {
        return ip;
    }


    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getEnd() {
        return end;
    }

    public void setEnd(Date end) {
        this.end = end;
    }

    /**
     * The source fields a hit carries; none given means all.
     */
    public String[] getIncludeFields() {
        return includeFieldsResult;
    }

    public void setIncludeFieldsResult(String[] includeFieldsResult) {
        this.includeFieldsResult = includeFieldsResult;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * The order of the hits by timestamp: oldest first.
     */
    public SortOrder getSortOrder() {
        return sortOrder;
    }


    /**
     * Seconds before now in which the latest sample is looked for; 0 leaves the default.
     */
    public int getRealDelayTime() {
        return realDelayTime;
    }

}
