/*
 * Ends a login. The handler takes the request's session token, drops that session from the shared
 * SessionStore, and always tells the browser to delete its auth cookie. The reply is code 0
 * whether or not a token came.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Logs out: ends the request's session and clears the auth cookie.
 */
public class LoginoutApiHandler extends AbstractHttpHandler {

    /**
     * A single shared instance; the handler keeps no per-request state.
     */
    public static final LoginoutApiHandler instance = new LoginoutApiHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Overridden to call handle0 directly instead of the inherited handle.
        handle0(exchange);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String token = getToken(exchange);
        if (token != null) {
            SessionStore.get().remove(token);
        }
        // An empty value with Max-Age=0 makes the browser delete the cookie; path=/ must match the
        // path the cookie was set with, or the browser keeps it.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=;path=/;Max-Age=0;HttpOnly");
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        writeJson(JSONUtils.toString(response), exchange);
    }
}
