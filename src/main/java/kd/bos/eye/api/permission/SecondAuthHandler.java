/*
 * Handles second authentication for an already logged-in session. It looks up the user bound to
 * the request token, decrypts the submitted password for that user, and verifies it through
 * EyeAuther. On success it marks the key user:token as authenticated, which UserHandler reads
 * before sensitive changes.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.util.JSONUtils;

public class SecondAuthHandler extends AbstractHttpHandler {


    private static final String AUTH_FAILED = "0";
    private static final String AUTH_SUCCESS = "1";
    private static final String AUTH_OVER_TIMES = "2";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {

        Map<String, Object> response = new HashMap<>(4);
        try {
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String password = params.get("password");
            String token = getToken(exchange);
            Map<String, String> userInfo = SessionStore.get().get(token);
            String user = userInfo.get("user");
            String decryptPassword = MonitorLoginUtils.getDecryptPassword(user, password);
            // A wrong password still yields code 0; only authType tells failure ("0") from success
            // ("1").
            String authType = AUTH_FAILED;
            // 验证用户名和密码
            if (EyeAuther.checkUser(user, decryptPassword)) {
                authType = AUTH_SUCCESS;
                // 修改二次认证状态
                String key = user + ":" + token;
                EyeAuther.setUserAuthStatus(key);
            }
            Map<String, String> authData = new HashMap<>(2);
            authData.put("authType", authType);
            response.put("code", 0);
            response.put("data", authData);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }
}
