/*
 * Reads the log topic through KafkaHealthHelper and judges it by two things: whether the topic
 * exists and whether the backlog exceeds the threshold. check() is static so LogChainCheckHandler
 * can reuse it, and it always returns a map with healthy and message.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.kafka.KafkaHealthHelper;
import kd.bos.eye.api.loghealth.helper.kafka.KafkaTopicInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks the Kafka of the logs: its brokers answer, the log topic exists, and no more than
 * KAFKA_BACKLOG_SIZE_THRESHOLD messages wait to be read. Gives {healthy, message, kafka}.
 */
public class KafkaHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(check());
        writeJson(JSONUtils.toString(response), exchange);
    }

    static Map<String, Object> check() {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            KafkaTopicInfo info = new KafkaHealthHelper(LogConfigFactory.getLogConfig().getKafkaConfig()).getTopicInfo();
            // Strictly greater, so a backlog equal to the threshold is still healthy.
            boolean backlogged = info.getBacklog() > LogHealthConstants.KAFKA_BACKLOG_SIZE_THRESHOLD;
            result.put("healthy", info.isTopicExists() && !backlogged);
            // A missing topic is reported first. In that case the backlog is 0 anyway, because no
            // offsets were read.
            result.put("message", !info.isTopicExists() ? "The log topic " + info.getTopic() + " does not exist"
                    : backlogged ? info.getBacklog() + " log messages wait in Kafka, more than " + LogHealthConstants.KAFKA_BACKLOG_SIZE_THRESHOLD
                    : "Kafka is healthy");
            result.put("kafka", info);
        } catch (Exception e) {
            result.put("healthy", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
