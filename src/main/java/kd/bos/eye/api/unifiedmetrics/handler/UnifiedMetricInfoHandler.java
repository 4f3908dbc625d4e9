/*
 * Checks the metric parameter and returns the storage's description of that metric, turning a
 * missing parameter or unknown metric into an error.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;

/**
 * One metric of the metric storage (parameter metric): {name, type, help, labels: {label:
 * [values]}}.
 */
public class UnifiedMetricInfoHandler extends AbstractUnifiedMetricsHandler {

    @Override
    protected Object query(HttpExchange exchange, MetricStorage storage) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        Object metric = params == null ? null : params.get("metric");
        // An empty value is rejected the same as a missing one.
        if (metric == null || String.valueOf(metric).isEmpty()) {
            throw new IllegalArgumentException("The parameter metric is missing");
        }
        // The storage returns null for an unknown name; both throws here become code -1 in the
        // base class, with this message as msg.
        Map<String, Object> info = storage.metricInfo(String.valueOf(metric));
        if (info == null) {
            throw new IllegalArgumentException("No metric " + metric);
        }
        return info;
    }
}
