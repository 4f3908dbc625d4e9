/*
 * Guards every logged-in route. handle sets the language from the request, then checks the
 * session, the CSRF token and the first-login state, in that order. Only a request that passes all
 * three reaches the subclass's handle0. Helpers give subclasses JSON replies, parameter parsing
 * with optional HTML escaping, and a request context carrying a trace id.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangContext;

/**
 * eye统一登录拦截器: the base of every handler behind login. A request needs a session (401
 * otherwise) and the session's CSRF token (403 otherwise); a new user who has not yet set a
 * password is sent home. The exchange is ended once the handler returns; a handler that throws
 * is answered by the server.
 */
public abstract class AbstractHttpHandler implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Set before the checks, so handle0 runs with the caller's language context.
        LangContext.setLangContext(exchange);
        if (!EyeAuther.check(exchange)) {
            writeStatus(exchange, 401, "Unauthorized");
        } else if (!EyeAuther.checkCSRFToken(exchange)) {
            writeStatus(exchange, 403, "CSRF token mismatch");
        } else if (!EyeAuther.checkSkip(exchange) && EyeAuther.checkNewUser(exchange)) {
            String path = exchange.getRequestURI().getPath();
            int monitor = path.indexOf("/monitor");
            // Keeps the path up to and including "/monitor", e.g. "/ierp/monitor/eye/x" gives
            // "/ierp/monitor/eye/"; a path without "/monitor" gives "/eye/".
            String home = (monitor < 0 ? "" : path.substring(0, monitor + "/monitor".length())) + "/eye/";
            ExchangeVueUtils.redirectHome(exchange, home);
        } else {
            handle0(exchange);
        }
        // Ends the exchange on every branch, including refusals and redirects.
        exchange.close();
    }

    protected abstract void handle0(HttpExchange exchange) throws IOException;

    /**
     * Sends the UTF-8 JSON with its exact byte length and status 202, then closes the exchange, so
     * a handler can write nothing after calling it.
     */
    protected void writeJson(String json, HttpExchange exchange) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static void writeStatus(HttpExchange exchange, int status, String msg) throws IOException {
        // The message goes into the JSON unescaped; the fixed messages passed here contain no
        // quote or backslash.
        byte[] bytes = ("{\"code\":" + status + ",\"msg\":\"" + msg + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    protected String getToken(HttpExchange exchange) {
        return EyeAuther.getToken(exchange);
    }

    /**
     * The request's parameters (the body of a POST, else the query).
     *
     * @param cleanXSS whether each value is HTML-escaped
     */
    protected Map<String, String> getParams(HttpExchange exchange, boolean cleanXSS) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        if (cleanXSS) {
            // replaceAll writes back into the parsed map, so that map must be mutable.
            params.replaceAll((key, value) -> cleanXSSParam(value));
        }
        return params;
    }

    protected String cleanXSSParam(String value) {
        if (value == null) {
            return null;
        }
        // & is escaped first so that the entities added after it are not escaped twice, e.g. <a
        // href='x'> gives &lt;a href=&#39;x&#39;&gt;.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * Makes the current thread's request context carry the given trace id.
     */
    protected void resetMonitorRequestContext(String traceId) {
        RequestContext.create().setTraceId(traceId);
    }
}
