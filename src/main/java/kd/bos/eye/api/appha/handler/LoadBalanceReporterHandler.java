/*
 * Reports the latest node-health level of each instance. It queries the metrics DAO for the
 * nodehealth metric over the last 30 seconds, optionally filtered by app and instance. It keeps
 * one entry per instanceId in a TreeMap, so later samples overwrite earlier ones and the result
 * comes out sorted by instanceId. Each level is then mapped to a localized label.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The load-balancing state of each instance (optional filters appName and instanceId): its latest
 * node-health level of the last 30 seconds (0 initialize, 10 healthy, 40 busy, 100 overload), as
 * [{appName, instanceId, level, label}] by instance.
 */
public class LoadBalanceReporterHandler extends AbstractApiHandler {
    /**
     * The metric name is also listed among the included result fields, next to the timestamp and
     * the app and instance ids.
     */
    private static final String METRIC = "kd.metrics.mservice.nodehealth";

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        MetricsCondition condition = new MetricsCondition();
        condition.setMetrics(METRIC);
        condition.setAppName(param(params, "appName"));
        condition.setInstanceId(param(params, "instanceId"));
        condition.setIncludeFieldsResult(new String[]{METRIC, "timestamp", "appName", "instanceId"});
        // The page size caps the samples read from the 30-second window at 10000.
        condition.setPageSize(10000);
        condition.setEnd(new Date());
        // The start is derived from the end, so both share one clock reading: end minus 30_000 ms.
        condition.setStart(new Date(condition.getEnd().getTime() - 30_000));
        Map<String, Map<String, Object>> instances = new TreeMap<>();
        // oldest first, so each instance keeps its newest sample
        for (MetricsResultData sample : new IMetricsEsDaoImpl().queryMetricsRange(condition)) {
            // The sample value is rounded to the nearest int, so 39.6 becomes 40, which is Busy,
            // and 9.5 becomes 10, which is Healthy.
            int level = (int) Math.round(sample.getVal());
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("appName", sample.getAppName());
            item.put("instanceId", sample.getInstanceId());
            item.put("level", level);
            item.put("label", label(level));
            // The map is keyed by instanceId alone, so samples of the same instanceId under two
            // apps collapse into one entry.
            instances.put(sample.getInstanceId(), item);
        }
        // The map's values view is returned directly and serialized as an array in instanceId
        // order.
        return instances.values();
    }

    /**
     * Only the exact levels 0, 10, 40 and 100 have their own label. Any other value, such as 20
     * after rounding, gets the Error label.
     */
    private static String label(int level) {
        switch (level) {
            case 0:
                return LangRes.get("ServiceHealthHandler_3", "Initialize");
            case 10:
                return LangRes.get("ServiceHealthHandler_4", "Healthy");
            case 40:
                return LangRes.get("ServiceHealthHandler_5", "Busy");
            case 100:
                return LangRes.get("ServiceHealthHandler_6", "Overload");
            default:
                return LangRes.get("ServiceHealthHandler_7", "Error");
        }
    }
}
