/*
 * Runs the four stage checks one after another and keeps only each stage's healthy flag and
 * message. The overall flag is true only when all four are true. A failing stage does not stop the
 * later ones: the Kafka, Logstash and Elasticsearch checks each catch their own errors.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.loghealth.checker.ConfigCompleteChecker;
import kd.bos.eye.api.loghealth.entity.result.ConfigCheckResult;
import kd.bos.eye.api.loghealth.entity.status.ConfigStatus;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks the whole log pipeline, stage by stage in the order the logs pass: the configuration,
 * Kafka, Logstash, Elasticsearch. Gives {healthy, stages: [{stage, healthy, message}]}; the chain
 * is healthy when every stage is.
 */
public class LogChainCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> stages = new ArrayList<>(4);
        // The configuration check runs first, but its result does not gate the stages after it.
        ConfigCheckResult config = ConfigCompleteChecker.check();
        stages.add(stage("config", config.getConfigStatus() == ConfigStatus.CORRECT, config.getMessage()));
        Map<String, Object> kafka = KafkaHealthCheckHandler.check();
        // The cast holds because check() always puts a boolean under "healthy", on both its
        // success and failure paths.
        stages.add(stage("kafka", (Boolean) kafka.get("healthy"), kafka.get("message")));
        Map<String, Object> logstash = LogstashHealthCheckHandler.check();
        stages.add(stage("logstash", (Boolean) logstash.get("healthy"), logstash.get("message")));
        Map<String, Object> es = ESHealthCheckHandler.check();
        stages.add(stage("elasticsearch", (Boolean) es.get("healthy"), es.get("message")));

        Map<String, Object> data = new LinkedHashMap<>(2);
        // allMatch over the four stages: a single false makes the whole chain unhealthy.
        data.put("healthy", stages.stream().allMatch(stage -> (Boolean) stage.get("healthy")));
        data.put("stages", stages);
        ApiResponse<Object> response = new ApiResponse<>();
        // Always 0; the health of the chain is carried only in the data.
        response.setCode(0);
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * A LinkedHashMap keeps the keys in the order stage, healthy, message in the JSON.
     */
    private static Map<String, Object> stage(String name, boolean healthy, Object message) {
        Map<String, Object> stage = new LinkedHashMap<>(3);
        stage.put("stage", name);
        stage.put("healthy", healthy);
        stage.put("message", message);
        return stage;
    }
}
