/*
 * Answers the trace list query in two storage round trips. It turns the request parameters into a
 * time window, a limit and a filter map, and asks the shared TraceHandlerV2.storage for matching
 * trace ids. It then fetches all spans of those ids in one call. Each span is converted to Zipkin
 * v1 form and grouped under its trace, and the groups are written as a JSON array of arrays in the
 * order the ids came back.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * Zipkin v1 API of the trace UI, .../api/v1/traces: the newest traces (at most limit, default 10)
 * with a span from endTs - lookback to endTs (ms; endTs defaults to now, lookback to all before
 * it) of serviceName, of span name spanName ("all" for any), lasting from minDuration to
 * maxDuration (microseconds) and with tags matching annotationQuery; each trace as its list of
 * Zipkin v1 spans.
 */
public class TraceListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        long endTs = toLong(params.get("endTs"), System.currentTimeMillis());
        // Defaulting lookback to endTs makes the window start at epoch 0: endTs=1700 with no
        // lookback gives Date(0) to Date(1700).
        long lookback = toLong(params.get("lookback"), endTs);
        // A limit beyond the int range is truncated by the cast.
        int limit = (int) toLong(params.get("limit"), 10);

        Map<String, String> filter = new HashMap<>(8);
        putIfSet(filter, "serviceName", params.get("serviceName"));
        String spanName = params.get("spanName");
        // "all" adds no name filter, and a missing or empty spanName adds none either, through
        // putIfSet.
        if (!"all".equals(spanName)) {
            putIfSet(filter, "name", spanName);
        }
        putIfSet(filter, "annotationQuery", params.get("annotationQuery"));
        // durations are asked in microseconds and stored in milliseconds
        long minDuration = toLong(params.get("minDuration"), -1);
        long maxDuration = toLong(params.get("maxDuration"), -1);
        if (minDuration >= 0) {
            // The minimum is floored and the maximum rounded up, so the millisecond window
            // contains the microsecond one: minDuration=1500 and maxDuration=1500 give 1 ms and 2
            // ms. Negative values, like the -1 default, add no bound.
            filter.put("minDuration", String.valueOf(minDuration / 1000));
        }
        if (maxDuration >= 0) {
            filter.put("maxDuration", String.valueOf((maxDuration + 999) / 1000));
        }

        List<String> traceIds = TraceHandlerV2.storage.traceIds(new Date(endTs - lookback), new Date(endTs), filter, limit);
        // Seeding every id first keeps the storage's order of traceIds and leaves a trace with no
        // returned spans as an empty list.
        Map<String, List<Map<String, Object>>> traces = new LinkedHashMap<>();
        for (String traceId : traceIds) {
            traces.put(traceId, new ArrayList<>());
        }
        // With no ids the span query is skipped and the reply is [].
        if (!traceIds.isEmpty()) {
            for (Map<String, Object> span : TraceHandlerV2.storage.traceSpans(traceIds)) {
                traces.get(String.valueOf(span.get("traceId"))).add(TraceJsonHandler.toV1Span(span));
            }
        }
        writeJson(JSONUtils.toString(new ArrayList<>(traces.values())), exchange);
    }

    private static void putIfSet(Map<String, String> filter, String key, String value) {
        if (value != null && !value.isEmpty()) {
            filter.put(key, value);
        }
    }

    private static long toLong(String value, long defaultValue) {
        // A non-numeric value throws NumberFormatException out of handle0.
        return value == null || value.isEmpty() ? defaultValue : Long.parseLong(value);
    }
}
