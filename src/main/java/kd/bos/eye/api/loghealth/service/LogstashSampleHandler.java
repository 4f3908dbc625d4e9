/*
 * Takes one reading of the cumulative Logstash counters, stamped with local time, for the caller
 * to difference against other readings.
 */
package kd.bos.eye.api.loghealth.service;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.logstash.LogstashHealthHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * One timestamped reading of Logstash's event counters: in, filtered, out and the backlog between
 * in and out; readings apart give the rates.
 */
public class LogstashSampleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            JSONObject events = new LogstashHealthHelper(LogConfigFactory.getLogstashConfig()).getEvents();
            Map<String, Object> sample = new LinkedHashMap<>();
            // Stamped after the counters return.
            sample.put("sampleTime", LogHealthConstants.DATE_TIME_FOMATTER.format(LocalDateTime.now()));
            sample.put("in", events.getLongValue("in"));
            sample.put("filtered", events.getLongValue("filtered"));
            sample.put("out", events.getLongValue("out"));
            // Uses the same in minus out as the health check. A missing counter reads as 0.
            sample.put("backlog", events.getLongValue("in") - events.getLongValue("out"));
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
