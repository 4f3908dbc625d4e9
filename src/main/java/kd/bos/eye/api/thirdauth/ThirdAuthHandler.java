/*
 * Handles third-party sign-in as a plain HttpHandler, writing every reply itself. handle checks
 * the three parameters and calls verify. On success it stores a new session under a random local
 * token, then sends the cookie and CSRF header ahead of the body. sendError and the success path
 * both end in write, which sets the status, sends the bytes and closes the exchange.
 */
package kd.bos.eye.api.thirdauth;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.EyeHttpClients;
import kd.bos.instance.Instance;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Sign-in with a token of a third-party system: the parameters token, user and role are checked
 * with the third party's token check (setting monitor.thirdauth.url, POST {token, user, role},
 * reply {code, message} with code "0" for a good token). A good token gets a session of the user
 * with the permissions of the role, the auth cookie and the cluster info; a missing parameter or a
 * refused token gets 401.
 */
public class ThirdAuthHandler implements HttpHandler {

    /**
     * One shared instance; the handler keeps no per-request fields, so the same object serves
     * every exchange.
     */
    public static final ThirdAuthHandler instance = new ThirdAuthHandler();

    static final String LOGIN_TYPE = "thirdauth";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        String token = params.get("token");
        String user = params.get("user");
        String role = params.get("role");
        // All three parameters are required, and an empty string counts as missing; either case
        // answers 401 with code "1".
        if (StringUtils.isEmpty(token) || StringUtils.isEmpty(user) || StringUtils.isEmpty(role)) {
            sendError(exchange, LangRes.get("ThirdAuthHandler_0", "Parameter Error"));
            return;
        }
        // An IOException from the call in verify propagates out of handle, and no reply is written
        // here in that case.
        if (!verify(token, user, role)) {
            sendError(exchange, LangRes.get("ThirdAuthHandler_2", "Token Verification Failed"));
            return;
        }
        // The browser's session key is a fresh random word, not the third party's token; that
        // token is kept only inside the session map.
        String localToken = StringUtils.randomWord(32);
        Map<String, String> info = new HashMap<>();
        info.put("logintype", LOGIN_TYPE);
        info.put("token", token);
        info.put("user", user);
        // A second random word serves as the CSRF token. It is stored in the session and also sent
        // back in a response header of the same name.
        info.put(EyeAuther.CSRF_TOKEN, StringUtils.randomWord(32));
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");
        // The permissions come from the role name, so the role sent with the token decides what
        // the session may do.
        info.put("permission", EyeAuther.getRolePermission(role));
        // The session is stored before the cookie is sent, so a request that carries the new
        // cookie finds the session.
        SessionStore.get().store(localToken, info);

        // HttpOnly keeps the cookie away from page scripts; path=/ makes the browser send it on
        // every path of this server.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + localToken + ";path=/;HttpOnly");
        exchange.getResponseHeaders().add(EyeAuther.CSRF_TOKEN, info.get(EyeAuther.CSRF_TOKEN));
        Map<String, Object> data = new HashMap<>();
        data.put("clusterName", Instance.getClusterName());
        // Integer.getInteger reads a system property, so webPort is null when EYE_HTTP_PORT is
        // unset or not a number.
        data.put("webPort", Integer.getInteger("EYE_HTTP_PORT"));
        // "armor" and "sword" are the defaults when the properties are unset; both values are
        // lower-cased.
        data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "armor").toLowerCase());
        data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(data);
        // Success answers 202, the same status the thread pages' sendHtml uses.
        write(exchange, HttpURLConnection.HTTP_ACCEPTED, JSONUtils.toString(response));
    }

    private static boolean verify(String token, String user, String role) throws IOException {
        JSONObject body = new JSONObject();
        body.put("token", token);
        body.put("user", user);
        body.put("role", role);
        // POSTs {token, user, role} as JSON to the URL in monitor.thirdauth.url with no extra
        // headers; 5000 and 10000 are the client's two timeout arguments.
        String reply = EyeHttpClients.postjson(System.getProperty("monitor.thirdauth.url"), new HashMap<>(), body.toJSONString(), 5000, 10000);
        AuthResponseInfo info = JSON.parseObject(reply, AuthResponseInfo.class);
        // A reply that parses to null counts as refused; only the code "0" accepts the token.
        return info != null && "0".equals(info.getCode());
    }

    private static void sendError(HttpExchange exchange, String message) throws IOException {
        AuthResponseInfo response = new AuthResponseInfo();
        response.setCode("1");
        response.setMessage(message);
        write(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, JSONUtils.toString(response));
    }

    private static void write(HttpExchange exchange, int status, String json) throws IOException {
        // The length comes from the UTF-8 bytes, not the string, so messages with multi-byte
        // characters get a correct Content-Length.
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing ends the exchange, so nothing can be written after write returns.
        exchange.close();
    }
}
