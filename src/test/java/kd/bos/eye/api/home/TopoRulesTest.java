/*
 * Calls TopoHandler.calls and TopoHandler.level directly on hand-built span maps to check which
 * spans count as calls, who their caller is, and how durations are classed at the 5000 and 10000
 * boundaries. It then raises the slow threshold through unifiedconfig, polls until the config hook
 * sees the new value, and checks that a duration of 10001 is then only warn. The finally block
 * restores the threshold of 10.
 */
package kd.bos.eye.api.home;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * The rules of the dependency analysis: which spans are calls and of whom, the classes of a
 * duration at the thresholds, and the thresholds following the unified config.
 */
class TopoRulesTest {

    private static Map<String, Object> span(String id, String parentId, String service, long duration) {
        Map<String, Object> span = new HashMap<>();
        span.put("traceId", "t");
        span.put("id", id);
        span.put("parentId", parentId);
        span.put("serviceName", service);
        span.put("duration", duration);
        return span;
    }

    @Test
    void callsAreTheSpansThatEnterAServiceAndAreClassedAtTheThresholds() throws Exception {
        List<Map<String, Object>> spans = new ArrayList<>();
        spans.add(span("1", null, "web", 5_000));
        spans.add(span("2", "1", "web", 10_000));
        spans.add(span("3", "1", "rpc", 10_001));
        // The parent "gone" is not in the list, so this call ends up with no caller.
        spans.add(span("4", "gone", "rpc", 4_999));
        List<Map<String, Object>> calls = TopoHandler.calls(spans);
        // Span 2 is web called from web, so it is not a call. Spans 1, 3 and 4 remain, classed
        // 5000 as warn, 10001 as slow and 4999 as normal, so both boundaries count as warn.
        assertEquals(3, calls.size());
        assertNull(calls.get(0).get("caller"));
        assertEquals("warn", calls.get(0).get("level"));
        assertEquals("web", calls.get(1).get("caller"));
        assertEquals("slow", calls.get(1).get("level"));
        assertNull(calls.get(2).get("caller"));
        assertEquals("normal", calls.get(2).get("level"));
        assertEquals("warn", TopoHandler.level(10_000));

        EyeClient.start();
        EyeClient admin = EyeClient.admin();
        try {
            admin.post("/monitor/eye/unifiedconfig", "{\"requestType\":2,\"configs\":{\"monitor.topo.threshold.slow\":\"20\"}}");
            // The change reaches the hook asynchronously, so this polls up to 50 times at 100 ms,
            // about 5 s, before asserting.
            for (int i = 0; i < 50 && !"20".equals(TopoHandler.TopoAnalysisConfigHook.getValue(TopoHandler.SLOW_KEY)); i++) {
                Thread.sleep(100);
            }
            assertEquals("warn", TopoHandler.level(10_001));
        } finally {
            // Restores the threshold of 10 that the other topology tests assume.
            admin.post("/monitor/eye/unifiedconfig", "{\"requestType\":2,\"configs\":{\"monitor.topo.threshold.slow\":\"10\"}}");
        }
    }
}
