/*
 * Reads ip and monitorPort from the query and checks the ip with ThreadTimeoutHandler.verifySSRF
 * before anything is sent. It then forwards a GET with the eye proxy header to that node's
 * getThreadPool and writes the reply back unchanged. Any exception, including a refused check,
 * becomes an ApiResponse with code -1 and the exception message.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.thread.timeout.ThreadTimeoutHandler;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.eye.util.HttpClients;
import kd.bos.util.JSONUtils;

/**
 * The host thread pools of another registered node (query ip, monitorPort): its getThreadPool
 * reply.
 */
public class ThreadPoolInfoProxyHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
        String reply;
        try {
            String ip = params.get("ip");
            // The check runs before the URL is built, so a refused ip never reaches HttpClients.
            ThreadTimeoutHandler.verifySSRF(ip);
            Map<String, String> header = new HashMap<>(1);
            header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
            reply = HttpClients.get("http://" + ip + ":" + params.get("monitorPort") + "/monitor/eye/threadpool/getThreadPool", header, 5000, 10000);
        } catch (Exception e) {
            ApiResponse<Object> response = new ApiResponse<>();
            response.setCode(-1);
            response.setMsg(e.getMessage());
            reply = JSONUtils.toString(response);
        }
        writeJson(reply, exchange);
    }
}
