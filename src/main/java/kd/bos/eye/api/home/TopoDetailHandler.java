/*
 * Reuses TopoHandler's reply, including the trace-switch check, along with its window reading and
 * call counting. It keeps only the calls of the given service and groups them by span name instead
 * of by service and edge.
 */
package kd.bos.eye.api.home;

import java.util.Map;
import java.util.TreeMap;

/**
 * The APIs of one service (serviceName, required) in the traces of the window (parameters as
 * TopoHandler's): per span name that was called, the calls, their classes and their average and
 * longest duration (ms).
 */
public class TopoDetailHandler extends TopoHandler {

    @Override
    protected Object analyse(Map<String, Object> params) throws Exception {
        String service = required(params, "serviceName");
        Map<String, Map<String, Object>> apis = new TreeMap<>();
        for (Map<String, Object> call : calls(params)) {
            // Spans of this service whose parent is in the same service never reach here, because
            // calls() has already dropped them.
            if (service.equals(call.get("serviceName"))) {
                String name = String.valueOf(call.get("name"));
                count(apis, name, call, "name", name);
            }
        }
        return apis.values();
    }
}
