/*
 * Reports whether the page may go on without a new login. Data is true when the session token is
 * live or EyeAuther lets the request skip the check, and false otherwise; the code is always 0.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 免登录: tells whether the request already has a live session (or needs none). A live session's
 * CSRF token comes back in the monitor-csrf-token header, so a reloaded page can go on.
 */
public class TokenHandler extends AbstractHttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Overridden to call handle0 directly instead of the inherited handle.
        handle0(exchange);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Checked first, because only a live session has a CSRF token to send back.
        boolean liveSession = EyeAuther.checkCosmiceyeToken(exchange);
        if (liveSession) {
            exchange.getResponseHeaders().add(EyeAuther.CSRF_TOKEN, EyeAuther.getCsrfToken(getToken(exchange)));
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        // A request that is let through only by checkSkip still gets true, but no CSRF header.
        response.setData(liveSession || EyeAuther.checkSkip(exchange));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
