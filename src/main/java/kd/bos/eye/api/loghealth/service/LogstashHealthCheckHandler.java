/*
 * Reads Logstash's cumulative event counters and takes in minus out as the number of events still
 * inside. That backlog is compared to the threshold. check() is static so LogChainCheckHandler can
 * reuse it.
 */
package kd.bos.eye.api.loghealth.service;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.logstash.LogstashHealthHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks the Logstash of the logs: its monitoring API answers and no more than
 * LOGSTASH_BACKLOG_SIZE_THRESHOLD events taken in wait to go out. Gives {healthy, message, url,
 * events, backlog}.
 */
public class LogstashHealthCheckHandler extends AbstractHttpHandler {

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
            // Read only so the result can show which Logstash was asked.
            String url = LogConfigFactory.getLogstashConfig().getUrl();
            JSONObject events = new LogstashHealthHelper(LogConfigFactory.getLogstashConfig()).getEvents();
            // getLongValue gives 0 for a missing counter, and filtered plays no part. With in 5000
            // and out 4800, the backlog is 200.
            long backlog = events.getLongValue("in") - events.getLongValue("out");
            // Strictly greater, so a backlog equal to the threshold is healthy.
            boolean backlogged = backlog > LogHealthConstants.LOGSTASH_BACKLOG_SIZE_THRESHOLD;
            result.put("healthy", !backlogged);
            result.put("message", backlogged ? backlog + " log events wait in Logstash, more than "
                    + LogHealthConstants.LOGSTASH_BACKLOG_SIZE_THRESHOLD : "Logstash is healthy");
            result.put("url", url);
            result.put("events", events);
            result.put("backlog", backlog);
        } catch (Exception e) {
            result.put("healthy", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
