/*
 * Maps a request path to a classpath resource. It cuts everything up to and including context from
 * the path and turns an empty or "/" remainder into /index.html. It loads path plus that
 * remainder. In HTML it fills each placeholder from variables with an HTML-escaped value. Other
 * files are sent as they are, with a content type set only for .js and .css.
 */
package kd.bos.eye.api.metric;

import com.google.common.html.HtmlEscapers;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.commons.io.IOUtils;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * Serves the metric pages: the classpath resources under path for the request path after context
 * ("/" is index.html). In HTML pages each {name} of variables (jmxapiUrl, chartJsonUrl,
 * jmxProxyUrl) is replaced by its value.
 */
public class MetricApiHandler extends AbstractHttpHandler {
    /**
     * Looked for anywhere in the request path, not only at its start.
     */
    private final String context;
    private final Map<String, String> variables;
    private final String path;

    public MetricApiHandler(String context, Map<String, String> variables, String path) {
        this.context = context;
        this.variables = variables;
        this.path = path;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        int pos = reqPath.indexOf(context);
        // With context "/metric", the request "/app/metric/app.js" leaves "/app.js". A path
        // without context is served the index.
        reqPath = pos < 0 ? "/" : reqPath.substring(pos + context.length());
        if (reqPath.isEmpty() || "/".equals(reqPath)) {
            reqPath = "/index.html";
        }
        // Any path containing ".." gets the 404 without a lookup, so a request cannot name a
        // resource above path. A null stream means no such resource.
        InputStream in = reqPath.contains("..") ? null : MetricApiHandler.class.getResourceAsStream(path + reqPath);
        if (in == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] response;
        try {
            response = IOUtils.toByteArray(in);
        } finally {
            // Closed in finally so the stream is released even when the read fails.
            in.close();
        }
        if (reqPath.endsWith(".html")) {
            String text = new String(response, StandardCharsets.UTF_8);
            for (Map.Entry<String, String> variable : variables.entrySet()) {
                // Every occurrence of {key} is replaced. Escaping keeps quotes, < and > in a value
                // from being read as HTML markup.
                text = text.replace("{" + variable.getKey() + "}", HtmlEscapers.htmlEscaper().escape(variable.getValue()));
            }
            response = text.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        } else if (reqPath.endsWith(".js")) {
            exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
        } else if (reqPath.endsWith(".css")) {
            exchange.getResponseHeaders().set("Content-Type", "text/css; charset=UTF-8");
        }
        // The length comes from the bytes after substitution, which differ from the resource's own
        // length once a variable has been replaced.
        exchange.sendResponseHeaders(202, response.length);
        exchange.getResponseBody().write(response);
        exchange.close();
    }
}
