/*
 * Serves every path through one root context. dispatch gives each request a fresh request context,
 * picks a handler with route, and turns a handler's exception into a 500 when no reply has been
 * sent yet. Handlers run on a cached pool of daemon threads, so the server does not hold the JVM
 * open. Both route tables are concurrent maps, which lets addHandler run alongside requests.
 */
package kd.bos.eye.httpserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The eye's own HTTP server. Routes are servlet-style: an exact path, or a prefix ending "/*" that
 * also matches the prefix itself. A request goes to its exact route, else to the longest prefix
 * route, else it gets 404. Routes may be added while the server runs.
 */
public class EyeHttpServer {
    private static final Log log = LogFactory.getLog(EyeHttpServer.class);

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, HttpHandler> exactRoutes = new ConcurrentHashMap<>();
    private final Map<String, HttpHandler> prefixRoutes = new ConcurrentHashMap<>();

    public EyeHttpServer(int port) throws IOException {
        // A backlog of 0 leaves the queue length to the system default.
        server = HttpServer.create(new InetSocketAddress(port), 0);
        AtomicInteger count = new AtomicInteger();
        // Threads are named eye-http-1, eye-http-2 and so on, in order of creation.
        executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "eye-http-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        // A single root context hands all routing to route rather than to the server's own context
        // matching.
        server.createContext("/", this::dispatch);
    }

    /**
     * A null handler is not routed.
     */
    public void addHandler(String context, HttpHandler handler) {
        if (handler == null) {
            log.warn("No handler for route " + context);
            return;
        }
        if (context.endsWith("/*")) {
            prefixRoutes.put(context.substring(0, context.length() - 2), handler);
        } else {
            exactRoutes.put(context, handler);
        }
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // Stops at once without waiting for open exchanges, then interrupts the pool's threads.
        server.stop(0);
        executor.shutdownNow();
    }

    private HttpHandler route(String path) {
        HttpHandler handler = exactRoutes.get(path);
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : prefixRoutes.keySet()) {
            // A prefix matches the path itself or the path at a slash boundary, so "/monitor"
            // matches "/monitor" and "/monitor/x" but not "/monitorx". The longest wins, e.g.
            // "/monitor/eye" over "/monitor" for "/monitor/eye/x".
            if ((path.equals(prefix) || path.startsWith(prefix + "/")) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        // Null leads dispatch to a 404.
        return best == null ? null : prefixRoutes.get(best);
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        try {
            // each request starts with a request context of its own on the pooled thread
            RequestContext.create();
            HttpHandler handler = route(exchange.getRequestURI().getPath());
            if (handler == null) {
                reply(exchange, 404, "Not Found");
            } else {
                handler.handle(exchange);
            }
        } catch (Exception e) {
            log.error("Request " + exchange.getRequestURI() + " failed", e);
            // -1 means no headers have gone out; once they have, a new status cannot be sent and
            // only the log entry remains.
            if (exchange.getResponseCode() == -1) {
                reply(exchange, 500, "Internal Server Error");
            }
        } finally {
            // Runs on every path, so the exchange is ended even when a handler does not close it.
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int status, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
    }
}
