/*
 * Serves the monitor's HTML pages from the classpath and sends every other request under the
 * context to ResourceHandlerUtils for redirection. The request path is cut down to the part after
 * the context, and the bare context, "/" and "/index" all map to index.html. Only paths ending in
 * .html are read as resources under root, and those are closed in the finally whatever the
 * outcome.
 */
package kd.bos.eye;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;

import kd.bos.eye.util.ResourceHandlerUtils;

/**
 * The monitor's pages: "/", "/index" and "*.html" under the context are served from the classpath
 * folder root; any other resource is redirected to the web app that holds the UI bundle. Needs
 * no login, so that the login page is reachable.
 */
public class EyeResourceHandler implements HttpHandler {
    private final String root;
    private final String context;

    public EyeResourceHandler(String root, String context) {
        this.root = root;
        this.context = context;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        // Keeps what follows the first occurrence of context: with context "/eye",
        // "/eye/login.html" becomes "/login.html" and "/eye" alone becomes "".
        reqPath = reqPath.substring(reqPath.indexOf(context) + context.length());
        if (reqPath.isEmpty() || "/".equals(reqPath) || "/index".equals(reqPath)) {
            reqPath = "/index.html";
        }
        // HTML is the only kind served here; a .js or .css path goes to the redirect and returns
        // before the try, so this handler does not close the exchange on that path.
        if (!reqPath.endsWith(".html")) {
            ResourceHandlerUtils.resourceRedirect(exchange, context);
            return;
        }
        // The resource name is root plus the path, looked up through this class; a missing page
        // gives null rather than an exception.
        try (InputStream in = EyeResourceHandler.class.getResourceAsStream(root + reqPath)) {
            if (in == null) {
                // A length of -1 tells the HTTP server that no body follows.
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] page = ByteStreams.toByteArray(in);
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
                // The page is fully buffered, so its exact length is sent as a fixed
                // Content-Length.
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            }
        } finally {
            exchange.close();
        }
    }
}
