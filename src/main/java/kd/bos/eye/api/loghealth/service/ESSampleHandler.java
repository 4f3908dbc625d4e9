/*
 * Reads the summed disk sample and returns it, with code 0 on success.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.es.ESHealthHelper;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * One timestamped reading of the disks of the logs' Elasticsearch, summed over its nodes (KB).
 */
public class ESSampleHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(new ESHealthHelper(LogConfigFactory.getLogESConfig()).getSampleESHealthInfo());
            // The code is set only after the data, so a failure while reading never reports
            // success.
            response.setCode(0);
        } catch (RuntimeException e) {
            // Only RuntimeException is caught. The response then carries -1 and the message, with
            // no data.
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
