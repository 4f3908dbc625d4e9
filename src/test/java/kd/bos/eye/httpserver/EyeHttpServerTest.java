/*
 * Checks how EyeHttpServer routes requests and reports failures, using one server shared by all
 * tests. The server is started once on a free port with a fixed set of handlers. Each check sends
 * a GET and compares the reply body, or the status code when it is not 200. A second test checks
 * that an EyeServerService is not reported as started after start() while this server is running.
 */
package kd.bos.eye.httpserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.eye.EyeClient;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.service.EyeServerService;

/**
 * The route table: exact paths first, then the longest "/*" prefix, else 404; a failing handler
 * answers 500.
 */
class EyeHttpServerTest {
    private static EyeHttpServer server;
    private static int port;

    /**
     * Builds a handler that answers 200 with the text as its UTF-8 body. The body length is passed
     * to sendResponseHeaders before the body is written, because the headers have to go out first.
     */
    private static HttpHandler answer(String text) {
        return exchange -> {
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        };
    }

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        // Binding port 0 makes the OS choose a free port. The socket is closed when the try block
        // ends, so the server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new EyeHttpServer(port);
        server.addHandler("/a/b", answer("exact"));
        server.addHandler("/a/*", answer("a"));
        server.addHandler("/a/b/*", answer("ab"));
        server.addHandler("/boom", exchange -> {
            throw new IllegalStateException("boom");
        });
        // A null handler is expected to answer 404, as if the path had never been registered.
        server.addHandler("/none", null);
        server.addHandler("/failing-handler", new AbstractHttpHandler() {
            @Override
            protected void handle0(HttpExchange exchange) {
                throw new IllegalStateException("fails");
            }
        });
        server.start();
        // This handler is added after start(), and "/late" is still expected to be served. So
        // routes can be added while the server is running.
        server.addHandler("/late", answer("late"));
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setRequestProperty(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        int status = connection.getResponseCode();
        // A status other than 200 is returned as text, such as "404", so every check compares a
        // single string.
        if (status != 200) {
            return String.valueOf(status);
        }
        try (InputStream in = connection.getInputStream()) {
            byte[] bytes = new byte[100];
            // This reads at most 100 bytes in one call, which is enough for the short bodies here.
            // At end of stream read gives -1, and Math.max turns it into 0, so an empty body gives
            // "".
            return new String(bytes, 0, Math.max(0, in.read(bytes)), StandardCharsets.UTF_8);
        }
    }

    @Test
    void routesByExactPathThenLongestPrefix() throws IOException {
        assertEquals("exact", get("/a/b"));
        assertEquals("ab", get("/a/b/c"));
        assertEquals("a", get("/a/x/y"));
        assertEquals("a", get("/a"));
        // "/ab" only shares characters with "/a" and is not under "/a/", so no route matches and
        // the answer is 404.
        assertEquals("404", get("/ab"));
        assertEquals("404", get("/none"));
        assertEquals("late", get("/late"));
        assertEquals("500", get("/boom"));
        assertEquals("500", get("/failing-handler"));
    }

    @Test
    void aStartOnATakenPortIsNotReportedStarted() {
        EyeServerService service = new EyeServerService();
        service.start();
        // The test expects isStarted() to be false after start() on this new service.
        assertFalse(service.isStarted());
    }
}
