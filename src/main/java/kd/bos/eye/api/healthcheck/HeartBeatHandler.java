/*
 * Answers every request with code 0, the instance id and the current time in milliseconds. Nothing
 * else is checked, so a reply only shows that this process's HTTP server is answering.
 */
package kd.bos.eye.api.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.instance.Instance;
import kd.bos.util.JSONUtils;

/**
 * 心跳检查接口: this node is alive; replies its instance id and the time.
 */
public class HeartBeatHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, Object> data = new HashMap<>(2);
        data.put("instanceId", Instance.getInstanceId());
        data.put("time", System.currentTimeMillis());
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
