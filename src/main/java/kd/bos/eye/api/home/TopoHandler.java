/*
 * Builds a service-dependency graph from stored trace spans. calls(params) reads the trace ids of
 * the window and then their spans. calls(spans) keeps the spans that cross a service boundary and
 * tags them. count folds each call into a node entry per service and an edge entry per caller and
 * callee. The thresholds are read from TopoAnalysisConfigHook for every span and again for the
 * reply, so a pushed change can apply partway through a request. Subclasses override analyse to
 * group the same calls another way, while reply keeps the switch check.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;

/**
 * 依赖关系分析: the calls between the services in the traces of a window (startDate and endDate,
 * yyyy-MM-dd HH:mm:ss.SSS, endDate now by default; optional serviceName and ip of a span of the
 * trace, and limit, the most traces read, 1000 by default). A span is a call of its service when it
 * starts its trace or its parent span is another service's, the caller. Each call is classed by
 * its duration against monitor.topo.threshold.normal and monitor.topo.threshold.slow (seconds):
 * normal below the first, slow above the second, warn between. The reply gives for each service
 * (nodes) and each caller and callee (edges) the calls, their classes and their average and
 * longest duration (ms). With the trace switch gov.trace.enable off the reply only names it.
 */
public class TopoHandler extends AbstractApiHandler {
    static final String NORMAL_KEY = "monitor.topo.threshold.normal";
    static final String SLOW_KEY = "monitor.topo.threshold.slow";

    /**
     * The storage type is chosen once, when the class loads, from
     * apm.gov.invoke.report.storage.type, with Elasticsearch as the default. Later changes to the
     * property do not apply.
     */
    protected static final Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value())));

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception {
        // Checked before any storage query, so with tracing off the storage is never read.
        if (!GovernConfigs.getTraceEnable()) {
            return switchedOff("gov.trace.enable");
        }
        return analyse(params);
    }

    protected Object analyse(Map<String, Object> params) throws Exception {
        // TreeMaps keep nodes sorted by service name and edges by their "caller -> callee" key, so
        // the reply order is stable.
        Map<String, Map<String, Object>> nodes = new TreeMap<>();
        Map<String, Map<String, Object>> edges = new TreeMap<>();
        for (Map<String, Object> call : calls(params)) {
            String service = String.valueOf(call.get("serviceName"));
            count(nodes, service, call, "serviceName", service);
            // Only calls with a caller form edges; a call that starts its trace is counted as a
            // node only.
            if (call.get("caller") != null) {
                String caller = String.valueOf(call.get("caller"));
                count(edges, caller + " -> " + service, call, "source", caller, "target", service);
            }
        }
        Map<String, Object> data = new LinkedHashMap<>(4);
        // The thresholds sent back are the strings in effect when the reply is built, in seconds.
        data.put("normal", TopoAnalysisConfigHook.getValue(NORMAL_KEY));
        data.put("slow", TopoAnalysisConfigHook.getValue(SLOW_KEY));
        data.put("nodes", nodes.values());
        data.put("edges", edges.values());
        return data;
    }

    /**
     * The calls in the traces of the window of the parameters.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static List<Map<String, Object>> calls(Map<String, Object> params) throws ParseException {
        // SimpleDateFormat keeps mutable state, so each call makes its own rather than share one
        // across concurrent requests. Dates are read in the JVM's default time zone.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        // startDate is required, and text not in the pattern throws ParseException.
        Date from = format.parse(required(params, "startDate"));
        Date to = param(params, "endDate") == null ? new Date() : format.parse(param(params, "endDate"));
        String limit = param(params, "limit");
        // The whole parameter map goes to the storage as its filter. Without limit, up to 1000
        // trace ids are read.
        List<String> traceIds = storage.traceIds(from, to, (Map) params, limit == null ? 1000 : Integer.parseInt(limit));
        // An empty id list skips the span query and gives no calls.
        return traceIds.isEmpty() ? new ArrayList<>() : calls(storage.traceSpans(traceIds));
    }

    /**
     * The spans that are calls, each given its class (level) and, unless it starts its trace, the
     * caller's service (caller).
     */
    static List<Map<String, Object>> calls(List<Map<String, Object>> spans) {
        // The first pass indexes each span's service by traceId/id, so the second pass finds a
        // parent whatever order the spans arrive in. Prefixing the trace id keeps equal span ids
        // of different traces apart.
        Map<String, Object> services = new HashMap<>();
        for (Map<String, Object> span : spans) {
            services.put(span.get("traceId") + "/" + span.get("id"), span.get("serviceName"));
        }
        List<Map<String, Object>> calls = new ArrayList<>();
        for (Map<String, Object> span : spans) {
            Object caller = services.get(span.get("traceId") + "/" + span.get("parentId"));
            // A span with no parent, or whose parent is not in the list, gets null and is treated
            // as starting its trace. Take spans A (root, service x), B (parent A, x) and C (parent
            // B, y). A is a call with no caller, B is dropped as a step inside x, and C is a call
            // with caller x.
            if (caller == null || !caller.equals(span.get("serviceName"))) {
                if (caller != null) {
                    // The input maps are changed in place, so the returned calls are the same maps
                    // with caller and level added.
                    span.put("caller", caller);
                }
                span.put("level", level(duration(span)));
                calls.add(span);
            }
        }
        return calls;
    }

    static long duration(Map<String, Object> span) {
        // A missing or non-numeric duration counts as 0 ms.
        return span.get("duration") instanceof Number ? ((Number) span.get("duration")).longValue() : 0L;
    }

    /**
     * The class of a duration (ms): normal, warn or slow.
     */
    static String level(long duration) {
        // Thresholds are in seconds and durations in ms, hence the factor 1000. With normal 1 and
        // slow 3, 999 ms is normal, 1000 to 3000 ms is warn and 3001 ms is slow. A key with no
        // value makes parseDouble throw.
        if (duration < Double.parseDouble(TopoAnalysisConfigHook.getValue(NORMAL_KEY)) * 1000) {
            return "normal";
        }
        return duration > Double.parseDouble(TopoAnalysisConfigHook.getValue(SLOW_KEY)) * 1000 ? "slow" : "warn";
    }

    /**
     * Counts the call under the key: total, per class, average and longest duration; names gives
     * the entry's own fields (name, value, ...).
     */
    static void count(Map<String, Map<String, Object>> counts, String key, Map<String, Object> call, String... names) {
        // A new entry first takes its own fields from names in pairs, e.g. ("source", "a",
        // "target", "b"), then zeroed counters. names must therefore have an even length.
        Map<String, Object> entry = counts.computeIfAbsent(key, k -> {
            Map<String, Object> created = new LinkedHashMap<>();
            for (int i = 0; i < names.length; i += 2) {
                created.put(names[i], names[i + 1]);
            }
            for (String field : new String[]{"total", "normal", "warn", "slow", "maxDuration"}) {
                created.put(field, 0L);
            }
            created.put("avgDuration", 0d);
            return created;
        });
        long duration = duration(call);
        long total = (Long) entry.get("total") + 1;
        double average = (Double) entry.get("avgDuration");
        entry.put("total", total);
        // The call's level string is itself the counter key, so it must be normal, warn or slow,
        // as set by calls(spans).
        entry.put((String) call.get("level"), (Long) entry.get(call.get("level")) + 1);
        // A running mean needs no stored sum: durations 100 then 300 move the average from 0 to
        // 100 to 200.
        entry.put("avgDuration", average + (duration - average) / total);
        entry.put("maxDuration", Math.max((Long) entry.get("maxDuration"), duration));
    }

    /**
     * Keeps the topology-analysis settings (config module TOPOLOGY_CONFIG) that the unified config
     * pushes, following their changes.
     */
    public static class TopoAnalysisConfigHook {
        /**
         * Filled by the watch callback; an entry here overrides the stored value for its key.
         */
        private static final Map<String, String> values = new ConcurrentHashMap<>();

        public static void registerHook() {
            // Each pushed key and value is stored as it comes. Until this runs, or before any
            // push, getValue falls back to UnifiedConfigManager.
            UnifiedConfigManager.getEyeConfigService().watch(values::put);
        }

        /**
         * The key's pushed value, else the stored one this node loaded at start, else its default;
         * null for a key of none of them.
         */
        public static String getValue(String key) {
            String value = values.get(key);
            return value != null ? value : UnifiedConfigManager.getValue(ConfigModule.TOPOLOGY_CONFIG, key);
        }
    }
}
