/*
 * On each request, loads every HealthCheck provider with ServiceLoader and runs them in order on
 * the request thread. It answers the collected results together with one overall level. An
 * exception from a check leaves handle0, and no reply is written here.
 */
package kd.bos.eye.api.healthcheck.spi;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 集群健康检查接口: runs every registered HealthCheck and replies their results with the worst
 * level among them.
 */
public class ClusterHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<CheckResult> results = new ArrayList<>();
        // Each ServiceLoader.load creates new provider instances, so checks keep no state from one
        // request to the next.
        for (HealthCheck check : ServiceLoader.load(HealthCheck.class)) {
            results.addAll(check.check());
        }
        Map<String, Object> data = new HashMap<>(2);
        // Levels grow with severity, so the maximum is the worst: levels 0, 1 and 3 give 3. With
        // no results the level is LEVEL_NORMAL.
        data.put("level", results.stream().mapToInt(CheckResult::getLevel).max().orElse(HealthCheck.LEVEL_NORMAL));
        data.put("results", results);
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
