/*
 * Serves the static trace UI by mapping the request path below the context onto a classpath
 * resource under path, then sending it back with a content type chosen by extension. Text files
 * are decoded as UTF-8 and their /zipkin/ base rewritten before sending, so the pages call back
 * into this server under the context. Binary files pass through unchanged. writeResource is static
 * and package-visible, so other handlers of the package can serve a UI file with another base.
 */
package kd.bos.eye.api.trace;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.FileUtils;

/**
 * The trace UI: the pages of the classic Zipkin UI, found on the classpath under path, served
 * below the context prefix ("/" gives index.html). The pages address their files and the API
 * under /zipkin/; that base is rewritten to the context in the pages, scripts and styles.
 */
public class TraceResourceHandler extends AbstractHttpHandler {
    private static final String UI_BASE = "zipkin/";
    private final String path;
    private final String context;

    public TraceResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        // Everything up to and including the first occurrence of context is dropped: with context
        // /monitor/eye/tc, /monitor/eye/tc/app/main.js becomes /app/main.js.
        reqPath = reqPath.substring(reqPath.indexOf(context) + context.length());
        if (reqPath.isEmpty() || "/".equals(reqPath)) {
            reqPath = "/index.html";
        }
        // The resource name is path followed by the request path as returned by
        // FileUtils.checkFileUrl.
        writeResource(exchange, path + FileUtils.checkFileUrl(reqPath), context);
    }

    /**
     * Writes a UI file, with the UI's base rewritten to base (e.g. /monitor/eye/tc); 404 when
     * there is no such file.
     */
    static void writeResource(HttpExchange exchange, String resource, String base) throws IOException {
        byte[] bytes;
        try (InputStream in = TraceResourceHandler.class.getResourceAsStream(resource)) {
            if (in == null) {
                // -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            bytes = ByteStreams.toByteArray(in);
        }
        String type = contentType(resource);
        // Only text/ types are rewritten; application/json, fonts and images keep their bytes.
        if (type.startsWith("text/")) {
            // The first replace maps absolute references and the second quoted relative ones: with
            // base /monitor/eye/tc, /zipkin/api/v1 becomes /monitor/eye/tc/api/v1 and
            // "zipkin/app.js becomes "monitor/eye/tc/app.js. base must start with a slash, since
            // substring(1) drops its first character.
            String text = new String(bytes, StandardCharsets.UTF_8)
                    .replace("/" + UI_BASE, base + "/")
                    .replace("\"" + UI_BASE, "\"" + base.substring(1) + "/");
            // The length is taken after rewriting, because sendResponseHeaders announces
            // bytes.length as the body length.
            bytes = text.getBytes(StandardCharsets.UTF_8);
            type += "; charset=UTF-8";
        }
        // The header is set before sendResponseHeaders, which sends the headers.
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String contentType(String resource) {
        // Without a dot the whole resource name is taken as the extension, which ends in
        // application/octet-stream unless it equals one of the cases.
        String extension = resource.substring(resource.lastIndexOf('.') + 1);
        switch (extension) {
            case "html":
                return "text/html";
            case "js":
                return "text/javascript";
            case "css":
                return "text/css";
            case "json":
                return "application/json";
            case "png":
                return "image/png";
            case "svg":
                return "image/svg+xml";
            case "ico":
                return "image/x-icon";
            case "woff":
                return "font/woff";
            case "woff2":
                return "font/woff2";
            case "ttf":
                return "font/ttf";
            case "eot":
                return "application/vnd.ms-fontobject";
            default:
                return "application/octet-stream";
        }
    }
}
