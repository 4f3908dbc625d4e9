package kd.bos.launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the sign-in servers the console talks to, which are not part of it: the cosmiceye
 * single-sign-on server and the token check of a third-party system. It keeps the tokens it has
 * issued, each with its user, role and permission points, and answers (all POST JSON):
 * <ul>
 * <li>/token {user, role, points}: issues a token, reply {token} (the sign-in of the user);</li>
 * <li>/cosmiceye/auth {token}: {errcode, errmsg}, errcode 0 for an issued token;</li>
 * <li>/cosmiceye/checkpermission {token, point}: errcode 0 when the token holds the point;</li>
 * <li>/thirdauth/verify {token, user, role}: {code, message}, code "0" when the token was issued
 * to that user and role.</li>
 * </ul>
 * The host launcher starts it on the port of the setting signin.port (0: any free port) and
 * points the settings monitor.cosmiceye.url and monitor.thirdauth.url at it unless they are set.
 */
public class SignInServer {
    private static final Map<String, Grant> TOKENS = new ConcurrentHashMap<>();

    private static HttpServer server;

    /**
     * Starts the server; returns its base URL "http://127.0.0.1:port".
     */
    public static synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", SignInServer::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * Issues a token of the user with the role and permission points.
     */
    public static String issue(String user, String role, String... points) {
        String token = UUID.randomUUID().toString().replace("-", "");
        TOKENS.put(token, new Grant(user, role, new HashSet<>(Arrays.asList(points))));
        return token;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject request = JSON.parseObject(read(exchange.getRequestBody()));
            if (request == null) {
                request = new JSONObject();
            }
            Grant grant = TOKENS.get(String.valueOf(request.get("token")));
            JSONObject reply = new JSONObject();
            switch (exchange.getRequestURI().getPath()) {
                case "/token":
                    JSONArray points = request.getJSONArray("points");
                    String[] granted = points == null ? new String[0] : points.toArray(new String[0]);
                    reply.put("token", issue(request.getString("user"), request.getString("role"), granted));
                    break;
                case "/cosmiceye/auth":
                    reply.put("errcode", grant == null ? 40001 : 0);
                    reply.put("errmsg", grant == null ? "invalid token" : "ok");
                    break;
                case "/cosmiceye/checkpermission":
                    boolean holds = grant != null && grant.points.contains(request.getString("point"));
                    reply.put("errcode", grant == null ? 40001 : holds ? 0 : 40003);
                    reply.put("errmsg", grant == null ? "invalid token" : holds ? "ok" : "no permission");
                    break;
                case "/thirdauth/verify":
                    boolean valid = grant != null && String.valueOf(grant.user).equals(request.getString("user"))
                            && String.valueOf(grant.role).equals(request.getString("role"));
                    reply.put("code", valid ? "0" : "1");
                    reply.put("message", valid ? "ok" : "invalid token");
                    break;
                default:
                    send(exchange, 404, "{\"message\":\"not found\"}");
                    return;
            }
            send(exchange, 200, reply.toJSONString());
        } finally {
            exchange.close();
        }
    }

    private static final class Grant {
        final String user;
        final String role;
        final Set<String> points;

        Grant(String user, String role, Set<String> points) {
            this.user = user;
            this.role = role;
            this.points = points;
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
