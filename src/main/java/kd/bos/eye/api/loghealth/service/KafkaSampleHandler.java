/*
 * Takes one Kafka reading and keeps only the cumulative offsets and the backlog, stamped with the
 * local time, so a caller can difference two samples.
 */
package kd.bos.eye.api.loghealth.service;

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
 * One timestamped reading of the log topic: the messages written (end offset), read (committed
 * offset) and waiting (backlog); readings apart give the rates.
 */
public class KafkaSampleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            KafkaTopicInfo info = new KafkaHealthHelper(LogConfigFactory.getLogConfig().getKafkaConfig()).getTopicInfo();
            Map<String, Object> sample = new LinkedHashMap<>();
            // Stamped after the reading returns, so the time marks the end of the read rather than
            // its start.
            sample.put("sampleTime", LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));
            sample.put("topic", info.getTopic());
            // Cumulative, so a rate comes from two samples. For example, 1000 and then 1600 taken
            // 60 seconds apart means 10 messages per second written.
            sample.put("logEndOffset", info.getLogEndOffset());
            // This is the sum of each partition's slowest group, counting 0 for partitions no
            // group has committed to.
            sample.put("committedOffset", info.getCommittedOffset());
            sample.put("backlog", info.getBacklog());
            response.setData(sample);
            response.setCode(0);
        } catch (Exception e) {
            // Any failure gives code -1 and the message, with no data.
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
