/*
 * Takes the trace id from the path, loads its spans from TraceHandlerV2.storage and answers 404
 * with plain text when there are none. Otherwise it converts each span with toV1Span and writes
 * the list as JSON. The conversion reads only the given span map and builds new maps.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * Zipkin v1 API of the trace UI, .../api/v1/trace/{traceId}: the spans of one trace as Zipkin v1
 * spans; 404 when the storage holds none.
 */
public class TraceJsonHandler extends AbstractHttpHandler {
    private static final String TRACE = "/trace/";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        // Everything after the last "/trace/" is the id, so ".../api/v1/trace/ab12" gives "ab12".
        String traceId = reqPath.substring(reqPath.lastIndexOf(TRACE) + TRACE.length());
        List<Map<String, Object>> spans = TraceHandlerV2.storage.traceSpans(Collections.singletonList(traceId));
        if (spans.isEmpty()) {
            byte[] bytes = ("Cannot find trace " + traceId).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            // The length is given up front, so the body written must be exactly these bytes.
            exchange.sendResponseHeaders(404, bytes.length);
            exchange.getResponseBody().write(bytes);
            return;
        }
        List<Map<String, Object>> trace = new ArrayList<>(spans.size());
        for (Map<String, Object> span : spans) {
            trace.add(toV1Span(span));
        }
        writeJson(JSONUtils.toString(trace), exchange);
    }

    /**
     * A stored span (times in ms) as a Zipkin v1 span (times in microseconds): a SERVER span gets
     * the annotations sr and ss, a CLIENT span cs and cr, a local span the binary annotation lc;
     * the tags become binary annotations. All carry the endpoint of the span's service.
     */
    static Map<String, Object> toV1Span(Map<String, Object> span) {
        Map<String, Object> endpoint = new LinkedHashMap<>();
        endpoint.put("serviceName", span.get("serviceName"));
        // One endpoint map is shared by every annotation of the span.
        endpoint.put("ipv4", span.get("ip"));
        endpoint.put("port", span.get("port"));
        // Stored times are ms and Zipkin v1 wants microseconds: a timestamp of 1700 ms and a
        // duration of 25 ms become 1700000 and 25000.
        long timestamp = toLong(span.get("timestamp")) * 1000;
        long duration = toLong(span.get("duration")) * 1000;

        List<Map<String, Object>> annotations = new ArrayList<>();
        List<Map<String, Object>> binaryAnnotations = new ArrayList<>();
        Object kind = span.get("kind");
        if ("SERVER".equals(kind)) {
            annotations.add(annotation(timestamp, "sr", endpoint));
            // The end annotation is start plus duration, so with those numbers sr is at 1700000
            // and ss at 1725000; CLIENT spans do the same with cs and cr.
            annotations.add(annotation(timestamp + duration, "ss", endpoint));
        } else if ("CLIENT".equals(kind)) {
            annotations.add(annotation(timestamp, "cs", endpoint));
            annotations.add(annotation(timestamp + duration, "cr", endpoint));
        } else {
            // Any kind other than exactly SERVER or CLIENT, null included, counts as local and
            // gets lc with an empty value.
            binaryAnnotations.add(binaryAnnotation("lc", "", endpoint));
        }
        Object tags = span.get("tags");
        // Tags that are not a map are skipped; keys and values are turned into strings, so a null
        // value becomes the text "null".
        if (tags instanceof Map) {
            for (Map.Entry<?, ?> tag : ((Map<?, ?>) tags).entrySet()) {
                binaryAnnotations.add(binaryAnnotation(String.valueOf(tag.getKey()), String.valueOf(tag.getValue()), endpoint));
            }
        }

        Map<String, Object> v1 = new LinkedHashMap<>();
        v1.put("traceId", span.get("traceId"));
        v1.put("id", span.get("id"));
        v1.put("name", span.get("name"));
        // A root span has no parentId key at all rather than a null one.
        if (span.get("parentId") != null) {
            v1.put("parentId", span.get("parentId"));
        }
        v1.put("timestamp", timestamp);
        v1.put("duration", duration);
        v1.put("annotations", annotations);
        v1.put("binaryAnnotations", binaryAnnotations);
        return v1;
    }

    private static Map<String, Object> annotation(long timestamp, String value, Map<String, Object> endpoint) {
        Map<String, Object> annotation = new LinkedHashMap<>();
        annotation.put("timestamp", timestamp);
        annotation.put("value", value);
        annotation.put("endpoint", endpoint);
        return annotation;
    }

    private static Map<String, Object> binaryAnnotation(String key, String value, Map<String, Object> endpoint) {
        Map<String, Object> annotation = new LinkedHashMap<>();
        annotation.put("key", key);
        annotation.put("value", value);
        annotation.put("endpoint", endpoint);
        return annotation;
    }

    private static long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        // Null reads as 0; other non-numbers are parsed as text, and text that is not a whole
        // number throws NumberFormatException, failing the request.
        return value == null ? 0 : Long.parseLong(value.toString());
    }
}
