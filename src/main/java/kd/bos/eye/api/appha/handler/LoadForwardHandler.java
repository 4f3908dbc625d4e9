/*
 * Forwards a POST to the eye API of another node and returns the parsed JSON of the reply as this
 * handler's data. The ip, monitorPort and path are required, and the ip goes through
 * ThreadTimeoutHandler.verifySSRF before any URL is built.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.thread.timeout.ThreadTimeoutHandler;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.EyeHttpClients;

/**
 * Forwards a call to the eye API of a registered node: ip and monitorPort name the node, path the
 * API under /monitor/eye/, data the JSON body ({} by default). The call carries the proxy header,
 * which lets it pass the node's login; the reply's data is the node's reply. Only the ips of
 * registered nodes are reached.
 */
public class LoadForwardHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws IOException {
        String ip = required(params, "ip");
        // The check runs before the URL is assembled, so an ip it rejects is never contacted.
        ThreadTimeoutHandler.verifySSRF(ip);
        // The port and path are put into the URL as given.
        String url = "http://" + ip + ":" + required(params, "monitorPort") + "/monitor/eye/" + required(params, "path");
        HashMap<String, String> headers = new HashMap<>(1);
        headers.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        Object data = params.get("data");
        // A null data becomes "{}". A String is sent unchanged, as if it were already JSON, and
        // any other value is serialized by fastjson, so a map {a=1} is sent as {"a":1}.
        String body = data == null ? "{}" : data instanceof String ? (String) data : JSON.toJSONString(data);
        // Parsing the reply makes it a JSON object or array rather than a string, so it is
        // embedded in this handler's reply instead of being encoded twice.
        return JSON.parse(EyeHttpClients.postjson(url, headers, body, 5000, 10000));
    }
}
