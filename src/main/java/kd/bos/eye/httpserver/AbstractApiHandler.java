/*
 * Turns a handler into a JSON endpoint. The base class's login and CSRF checks run first. Then
 * handle0 parses the parameters, asks the subclass's reply for the data and writes exactly one
 * ApiResponse. Subclasses only supply reply and read their inputs through param and required.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * The base of a JSON API behind login: the request's parameters (the JSON or form body of a POST,
 * else the query) give the data of the reply {code 0, msg success, data}; a failure is answered
 * {code -1, msg} with the failure's message.
 */
public abstract class AbstractApiHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(AbstractApiHandler.class);

    /**
     * The reply's data. Values of a JSON body keep their JSON types (numbers, lists, objects).
     */
    protected abstract Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception;

    @Override
    @SuppressWarnings("unchecked")
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, ?> params = ExchangeVueUtils.parseParameters(exchange);
            // Form and query values arrive as strings, while a JSON body keeps its JSON types, so
            // reply must not assume every value is a String.
            response.setData(reply(exchange, (Map<String, Object>) params));
            response.setMsg("success");
        } catch (Exception e) {
            log.error(getClass().getSimpleName() + " failed", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * The parameter as text; null when it is absent or empty.
     */
    protected static String param(Map<String, Object> params, String key) {
        Object value = params.get(key);
        // An empty string counts as absent. Any other value is turned into text, e.g. the JSON
        // number 5 gives "5".
        return value == null || "".equals(value) ? null : String.valueOf(value);
    }

    /**
     * Like param, but throws IllegalArgumentException when the value is absent or empty; handle0
     * answers that as code -1 with a message naming the key.
     */
    protected static String required(Map<String, Object> params, String key) {
        String value = param(params, key);
        if (value == null) {
            throw new IllegalArgumentException("Parameter " + key + " is required");
        }
        return value;
    }

    /**
     * The data of a reply to a request whose governance switch is off: the switch's key to turn
     * on.
     */
    protected static Map<String, Object> switchedOff(String key) {
        Map<String, Object> data = new HashMap<>(2);
        // enable is the string "false", not a boolean.
        data.put("enable", "false");
        data.put("key", key);
        return data;
    }
}
