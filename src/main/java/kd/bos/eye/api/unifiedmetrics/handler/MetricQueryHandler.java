/*
 * Parses a JSON POST body into the metric name, a label filter and a time window, then hands the
 * series lookup to the storage and wraps the result with the metric name. Missing times fall back
 * to the last hour at one-minute steps.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;
import kd.bos.eye.util.ExchangeVueUtils;

/**
 * The series of a metric for a chart. Body {metric, labels: {label: value}, startTime, endTime
 * (epoch ms; by default the last hour), step (ms, default 60000)}; replies {metric, series:
 * [{labels, points: [[epoch ms, value]]}]}.
 */
public class MetricQueryHandler extends AbstractUnifiedMetricsHandler {
    private static final long DEFAULT_RANGE = 3600_000L;
    private static final long DEFAULT_STEP = 60_000L;

    @Override
    @SuppressWarnings("unchecked")
    protected Object query(HttpExchange exchange, MetricStorage storage) throws IOException {
        Map<String, Object> body = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
        // The base class sends this message to the client as msg with code -1.
        if (body == null || body.get("metric") == null) {
            throw new IllegalArgumentException("The parameter metric is missing");
        }
        String metric = String.valueOf(body.get("metric"));
        long end = number(body.get("endTime"), System.currentTimeMillis());
        // start defaults relative to the chosen end: endTime=7200000 without startTime gives start
        // 3600000.
        long start = number(body.get("startTime"), end - DEFAULT_RANGE);
        Map<String, String> labels = new LinkedHashMap<>();
        ((Map<String, Object>) body.getOrDefault("labels", Collections.emptyMap())).forEach((k, v) -> labels.put(k, String.valueOf(v)));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("metric", metric);
        result.put("series", storage.query(metric, labels, start, end, number(body.get("step"), DEFAULT_STEP)));
        return result;
    }

    private static long number(Object value, long defaultValue) {
        // Values may be JSON numbers or numeric strings, and an empty string takes the default.
        // Text that is not an integer, such as 1.5, throws NumberFormatException.
        return value == null || String.valueOf(value).isEmpty() ? defaultValue : Long.parseLong(String.valueOf(value));
    }
}
