/*
 * Groups the service list from ServiceInfoFactory by app name into one entry per name. Each entry
 * merges the app ids of its instances without duplicates and counts the instances. The entries are
 * returned sorted by name.
 */
package kd.bos.eye.api.mservice;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.util.JSONUtils;

/**
 * 聚合查询: the catalog of the cluster's microservices: each service (app name) with its app ids
 * and number of instances.
 */
public class MServiceCataLogHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A TreeMap, so the entries come out ordered by app name.
        Map<String, Map<String, Object>> catalog = new TreeMap<>();
        for (ServiceInfo service : ServiceInfoFactory.get().getServiceList()) {
            // String.valueOf turns a null app name into the key "null", so such services still
            // form one group instead of failing as a null TreeMap key.
            Map<String, Object> entry = catalog.computeIfAbsent(String.valueOf(service.getAppName()), name -> {
                Map<String, Object> e = new HashMap<>(4);
                e.put("appName", name);
                e.put("appIds", new LinkedHashSet<String>());
                e.put("instances", 0);
                return e;
            });
            ((Set<String>) entry.get("appIds")).addAll(Arrays.asList(service.getAppIds()));
            // Each instance adds one to the count. The LinkedHashSet keeps first-seen order and
            // drops repeats: instances with app ids [a, b] and [b, c] give [a, b, c] and instances
            // 2.
            entry.put("instances", (Integer) entry.get("instances") + 1);
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(catalog.values());
        writeJson(JSONUtils.toString(response), exchange);
    }
}
