/*
 * Handles the SSO sign-in by implementing HttpHandler itself rather than extending
 * AbstractHttpHandler. It resolves the client from the parameters, maps the external token to a
 * local session token with CosmiceyeAuth, and calls the remote check only when SessionStore has no
 * session under that local token. On success it sets the auth cookie to the local token and
 * redirects to the console home, keeping any path prefix up to /monitor.
 */
package kd.bos.eye.api.sso;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.api.thirdauth.AuthResponseInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Single sign-on entry of the SSO clients: the parameter client names the client (SsoClients) and
 * token its token. The token is verified with the client's sign-in server unless its session
 * exists already; then the client session gets the auth cookie and the browser goes to the
 * console's home page. An unknown client or a missing or refused token gets 401.
 */
public class SsoLoginApiHandler implements HttpHandler {

    public static final SsoLoginApiHandler instance = new SsoLoginApiHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        SsoClients client = null;
        // Exact, case-sensitive match; a missing parameter leaves client null.
        for (SsoClients each : SsoClients.values()) {
            if (each.getName().equals(params.get("client"))) {
                client = each;
            }
        }
        String token = params.get("token");
        if (client == null || StringUtils.isEmpty(token)) {
            sendError(exchange, LangRes.get("ThirdAuthHandler_0", "Parameter Error"));
            return;
        }
        // COSMICEYE is the only client
        String localToken = CosmiceyeAuth.get().formatLocalToken(token);
        // An existing session skips the remote call, so signing in again with the same token needs
        // no network round trip.
        if (!SessionStore.get().exists(localToken)) {
            CosmiceyeResponse rs = CosmiceyeAuth.get().auth(token);
            // A null reply or any nonzero errcode refuses the sign-in.
            if (rs == null || rs.getErrcode() != 0) {
                sendError(exchange, LangRes.get("ThirdAuthHandler_2", "Token Verification Failed"));
                return;
            }
            // The session is keyed by the suffixed local token, with the client's name as its
            // login type.
            EyeAuther.createClientSession(localToken, client.getName());
        }
        // The root path makes the browser send the cookie with every later request to this host.
        exchange.getResponseHeaders().add("Set-Cookie", EyeAuther.AUTH_TOKEN + "=" + localToken + ";path=/");
        String path = exchange.getRequestURI().getPath();
        // A path such as /app/monitor/sso gives the prefix /app/monitor and the redirect
        // /app/monitor/eye/; a path without /monitor redirects to /eye/.
        int monitor = path.indexOf("/monitor");
        ExchangeVueUtils.redirectHome(exchange, (monitor < 0 ? "" : path.substring(0, monitor + "/monitor".length())) + "/eye/");
    }

    private static void sendError(HttpExchange exchange, String message) throws IOException {
        AuthResponseInfo response = new AuthResponseInfo();
        response.setCode("1");
        response.setMessage(message);
        byte[] bytes = JSONUtils.toString(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        // The length of the encoded bytes is sent, not the character count, so non-ASCII messages
        // are framed correctly.
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAUTHORIZED, bytes.length);
        exchange.getResponseBody().write(bytes);
        // Closing the exchange ends the response; each caller returns right after.
        exchange.close();
    }
}
