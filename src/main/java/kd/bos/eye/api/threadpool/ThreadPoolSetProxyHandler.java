/*
 * Parses the body, checks the ip with verifySSRF and re-serialises the whole body, ip and
 * monitorPort included. It posts that with the eye proxy header to the node's setThreadPool and
 * relays the reply text unchanged. The op log entry is written here only when the reply parses and
 * carries code 0.
 */
package kd.bos.eye.api.threadpool;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.thread.timeout.ThreadTimeoutHandler;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * Sets a host thread pool of another registered node: POST the setThreadPool body with the node's
 * ip and monitorPort; answers that node's reply and records the change in the op log.
 */
public class ThreadPoolSetProxyHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reply;
        try {
            Map<?, ?> body = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
            // String.valueOf turns a missing ip into the text "null", which goes on to the check;
            // a missing body throws NullPointerException, answered with code -1.
            String ip = String.valueOf(body.get("ip"));
            ThreadTimeoutHandler.verifySSRF(ip);
            HashMap<String, String> header = new HashMap<>(1);
            header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            String json = JSONUtils.toString(body);
            reply = EyeHttpClients.postjson("http://" + ip + ":" + body.get("monitorPort") + "/monitor/eye/threadpool/setThreadPool", header, json, 5000, 10000);
            // A reply that is not a JSON object makes parsing or the code read throw, and the
            // catch then replaces the node's reply with a code -1 response.
            JSONObject result = JSON.parseObject(reply);
            if (result.getIntValue("code") == 0) {
                OpLogManager.getLogger().opLog(exchange, OpType.EDIT, LangRes.get("ThreadPoolSetHandler_2", "Thread pool"), ip + " " + json);
            }
        } catch (Exception e) {
            ApiResponse<Object> response = new ApiResponse<>();
            response.setCode(-1);
            response.setMsg(e.getMessage());
            reply = JSONUtils.toString(response);
        }
        writeJson(reply, exchange);
    }
}
