/*
 * Serves the Prometheus scrape endpoint on the JDK HTTP server. handle passes the Authorization
 * header values to PrometheusMetricsUtils.auth, then either streams metrics text from
 * PrometheusMetricsUtils.writePrometheusMetrics or replies with a short denial message. Every path
 * closes the exchange itself.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MetricsHandler implements HttpHandler {
    private static final Log logger = LogFactory.getLog(MetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        try {
            List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
            if (PrometheusMetricsUtils.auth(authorization)) {
                this.writeInnerMetrics(httpExchange);
            } else {
                this.writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            this.writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    private void writeInnerMetrics(HttpExchange exchange) throws IOException {
        // Compression needs two things: the client must accept gzip, and the system property named
        // by MONITOR_METRICS_COMP_DISABLE_KEY must not be "true". An unset property counts as
        // false.
        final boolean useGzip =
                BizMetricsService.isAcceptGzip(exchange) && !Boolean.getBoolean(PrometheusMetricsUtils.MONITOR_METRICS_COMP_DISABLE_KEY);
        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");
        // Length 0 makes the server send chunked output, because the body size is not known in
        // advance. All headers must be set before this call.
        exchange.sendResponseHeaders(200, 0);
        // Resources close in reverse order, so the writer flushes into the gzip stream and the
        // gzip trailer is written before the body closes. Write failures are only logged, after
        // the status has already been sent.
        try (
                OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
                Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            PrometheusMetricsUtils.writePrometheusMetrics(writer);
        } catch (Exception e) {
            logger.warn("An error occurred when write response", e);
        } finally {
            exchange.close();
        }
    }

    protected void writeData(String content, HttpExchange exchange) throws IOException {
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the character count, so non-ASCII messages
            // are framed correctly.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }
}
