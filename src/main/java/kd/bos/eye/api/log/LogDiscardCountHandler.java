/*
 * Asks a KafkaHealthHelper, built from the log Kafka config, for the log topic's info, and replies
 * with the discard count and the time of the sample. Any failure, from the config, the helper or a
 * missing topic, becomes code -1 with the exception's message.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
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
 * How many logs the pipeline lost: the messages of the log topic that Kafka deleted (retention)
 * before the consumers read them, as {sampleTime, topic, discardCount}.
 */
public class LogDiscardCountHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            KafkaTopicInfo info = new KafkaHealthHelper(LogConfigFactory.getLogConfig().getKafkaConfig()).getTopicInfo();
            // A missing topic is reported as an error, not as a count of zero.
            if (!info.isTopicExists()) {
                throw new KDException("The log topic " + info.getTopic() + " does not exist");
            }
            Map<String, Object> data = new LinkedHashMap<>(3);
            // The sample time is the server's local time, printed with the formatter of
            // LogHealthConstants.
            data.put("sampleTime", LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));
            data.put("topic", info.getTopic());
            data.put("discardCount", info.getDiscardCount());
            response.setData(data);
            response.setCode(0);
        } catch (Exception e) {
            // Failures are reported only in the reply; nothing is logged here.
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
