/*
 * Serves this node's metric registry as JSON, through a Jackson mapper set up with the Dropwizard
 * metrics module.
 */
package kd.bos.eye.api.jmx;

import com.codahale.metrics.json.MetricsModule;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.metric.MetricSystem;

/**
 * This node's metrics as JSON: {code:0, data: {version, gauges, counters, histograms, meters,
 * timers}} of the node's metric registry (rates per second, durations in milliseconds).
 */
public class JmxHandler extends AbstractHttpHandler {
    /**
     * One mapper serves every request; the module prints rates per second and durations in
     * milliseconds, and false leaves the sample values of histograms and timers out of the JSON.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new MetricsModule(TimeUnit.SECONDS, TimeUnit.MILLISECONDS, false));

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        // The registry is serialised as it stands while the JSON is written, not copied first.
        response.setData(MetricSystem.getMetricRegistry());
        writeJson(MAPPER.writeValueAsString(response), exchange);
    }
}
