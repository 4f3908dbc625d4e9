/*
 * handle0 delegates straight to handle1, which each dashboard handler implements. isFromCosmiceye
 * lets subclasses choose their tables from the request's token.
 */
package kd.bos.eye.api.dashboard;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * Base of the dashboard handlers: after the login checks, handle1 serves the request. Requests of
 * a cosmiceye sign-in session (its token ends with "$COSMICEYE") work on the cosmiceye tables.
 */
public abstract class AbstractDashboardHandler extends AbstractHttpHandler {

    private static final String COSMICEYE_TOKEN_SUFFIX = "$COSMICEYE";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        handle1(exchange);
    }

    protected abstract void handle1(HttpExchange exchange) throws IOException;

    protected boolean isFromCosmiceye(HttpExchange exchange) {
        String token = EyeAuther.getToken(exchange);
        // A missing token counts as not cosmiceye; only the suffix is checked.
        return token != null && token.endsWith(COSMICEYE_TOKEN_SUFFIX);
    }
}
