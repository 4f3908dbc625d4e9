/*
 * Builds the user-info reply from the session that SessionStore holds under the request's token.
 * With no session the reply is code 1. Otherwise it is code 0 with the user name, the permissions,
 * and the first-login, expired and login-type values exactly as the session stores them.
 */
package kd.bos.eye.api.login;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The logged-in user of the request: name, permissions and login state.
 */
public class UserinfoApiHandler extends AbstractHttpHandler {

    public static final UserinfoApiHandler instance = new UserinfoApiHandler();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> session = SessionStore.get().get(getToken(exchange));
        ApiResponse<Object> response = new ApiResponse<>();
        if (session == null) {
            response.setCode(1);
            response.setMsg("no session");
        } else {
            // The permission comes as JSON array text. It is parsed so that the reply carries a
            // real array, and an empty or missing value becomes an empty array, not null.
            String permission = EyeAuther.getCurrentUserPermission(exchange);
            Map<String, Object> data = new HashMap<>(8);
            data.put("user", session.get("user"));
            data.put("permission", StringUtils.isEmpty(permission) ? new JSONArray() : JSONArray.parseArray(permission));
            // These values are copied as the session holds them and are null when the session
            // lacks them.
            data.put("isFirstLogin", session.get("isFirstLogin"));
            data.put("isExpired", session.get("isExpired"));
            data.put("logintype", session.get("logintype"));
            response.setCode(0);
            response.setMsg("success");
            response.setData(data);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
