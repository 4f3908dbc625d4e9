/*
 * Answers the detail view of one trace. It reads the spans of the required traceId from the shared
 * storage, tags each span in place with the level of its duration, and returns {traceId, spans}.
 * An unknown trace ends in an IllegalArgumentException rather than an empty reply.
 */
package kd.bos.eye.api.home;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 具体某个event展示: one trace (traceId, required): its spans, oldest first, each with the class of
 * its duration (level).
 */
public class TopoInvokeDetailHandler extends TopoHandler {

    @Override
    protected Object analyse(Map<String, Object> params) {
        String traceId = required(params, "traceId");
        List<Map<String, Object>> spans = storage.traceSpans(Collections.singletonList(traceId));
        if (spans.isEmpty()) {
            throw new IllegalArgumentException("No trace " + traceId);
        }
        spans.forEach(span -> span.put("level", level(duration(span))));
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("traceId", traceId);
        data.put("spans", spans);
        return data;
    }
}
