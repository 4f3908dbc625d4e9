/*
 * Reports whether this node has a Flink REST address in the system property algox.flink.rest.url,
 * replying with that flag and the address in a success ApiResponse.
 */
package kd.bos.eye.api.algox;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Whether this node runs AlgoX, i.e. has a Flink JobManager whose REST address is the setting
 * algox.flink.rest.url; replies {algox, flinkRestUrl}.
 */
public class AlgoXNodeCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String flinkRestUrl = System.getProperty("algox.flink.rest.url");
        Map<String, Object> data = new HashMap<>(2);
        // An empty or absent property makes algox false; flinkRestUrl is then sent as it was read.
        data.put("algox", StringUtils.isNotEmpty(flinkRestUrl));
        data.put("flinkRestUrl", flinkRestUrl);
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
