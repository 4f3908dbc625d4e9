/*
 * Serves this node's business metrics from the default Prometheus registry;
 * BizClusterMetricsHandler fetches this path from each peer. Access is checked with
 * BizMetricsService.auth, and denials or errors get a plain 200 text reply. The cluster handler
 * recognises that reply by the absence of version=0.0.4 in its content type.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizMetricsHandler implements HttpHandler {

    public static final String SERVLET_PATH = "/eye/biz/prometheusmetrics";
    private static final Log logger = LogFactory.getLog(BizMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        try {
            // A false result and an IllegalArgumentException give denial text; other exceptions
            // give "An error occurred: " plus the message.
            if (BizMetricsService.auth(authorization)) {
                writeDataInner(httpExchange);
            } else {
                writeDataInner(httpExchange, "Access denied: auth failed.");
            }
        } catch (IllegalArgumentException e) {
            writeDataInner(httpExchange, "Access denied: auth failed." + e.getMessage());
        } catch (Exception e) {
            writeDataInner(httpExchange, "An error occurred: " + e.getMessage());
        }
    }

    private void writeDataInner(HttpExchange exchange, String response) throws IOException {
        try {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void writeDataInner(HttpExchange exchange) throws IOException {
        boolean useGzip = BizMetricsService.isAcceptGzip(exchange)
                && !Boolean.getBoolean("monitor.biz.compression.disable");
        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");
        // Length 0 starts a chunked body; the headers are committed here, so a later write failure
        // is only logged.
        exchange.sendResponseHeaders(200, 0);
        // Resources close in reverse order: the writer flushes its buffered text into out, then
        // the gzip stream writes its trailer.
        try (OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody();
             Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            // Format 0.0.4 matches the version given in the Content-Type above.
            TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
        }
        catch (Exception e) {
            logger.warn("An error occurred when write response", e);
        }
        finally {
            exchange.close();
        }
    }
}
