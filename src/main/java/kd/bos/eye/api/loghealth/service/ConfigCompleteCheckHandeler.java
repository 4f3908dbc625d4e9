/*
 * Runs the configuration check and wraps its result in an ApiResponse written as JSON.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.checker.ConfigCompleteChecker;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks that the log pipeline is configured: log.config writes to Kafka and names its topic and
 * brokers, and the logs' Elasticsearch is set. Gives the configuration read, passwords masked.
 */
public class ConfigCompleteCheckHandeler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // Always 0, because an incomplete configuration is reported in the data's status rather
        // than as a failed call.
        response.setCode(0);
        response.setData(ConfigCompleteChecker.check());
        writeJson(JSONUtils.toString(response), exchange);
    }
}
