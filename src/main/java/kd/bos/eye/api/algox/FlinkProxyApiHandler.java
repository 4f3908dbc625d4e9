/*
 * Forwards a request to the local Flink REST endpoint and copies its reply back. The part of the
 * raw path after /goldeye/algoxfp and the raw query are appended to the configured base URL, and
 * the method, Content-Type and body are passed on. The status, content type and body of the answer
 * are returned unchanged, and a node without the setting answers 404.
 */
package kd.bos.eye.api.algox;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.StringUtils;

/**
 * The Flink web UI's REST calls on this node: ".../goldeye/algoxfp/&lt;rest&gt;?&lt;query&gt;" is sent
 * with its method and body to &lt;algox.flink.rest.url&gt;/&lt;rest&gt;?&lt;query&gt;, and the reply's status,
 * type and body come back. Other nodes reach it through /eye/proxy2, which checks the node.
 */
public class FlinkProxyApiHandler extends AbstractHttpHandler {
    private static final String PLACEHOLDER = "/goldeye/algoxfp";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String flinkRestUrl = System.getProperty("algox.flink.rest.url");
        if (StringUtils.isEmpty(flinkRestUrl)) {
            reply(exchange, 404, "text/plain; charset=UTF-8", "No Flink on this node".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String path = exchange.getRequestURI().getRawPath();
        // The raw path keeps its percent-encoding, so it is forwarded unchanged;
        // ".../goldeye/algoxfp/jobs/overview" gives "/jobs/overview".
        String rest = path.substring(path.indexOf(PLACEHOLDER) + PLACEHOLDER.length());
        String query = exchange.getRequestURI().getRawQuery();
        // Trailing slashes are stripped from the base, so a base ending in "/" plus "/jobs" yields
        // a single slash.
        URL target = new URL(flinkRestUrl.replaceAll("/+$", "") + rest + (query == null ? "" : "?" + query));
        HttpURLConnection connection = (HttpURLConnection) target.openConnection();
        connection.setConnectTimeout(5000);
        // The read timeout is in seconds, from the integer system property
        // monitor.proxy.readtimeout with default 10; the connect timeout is fixed at 5 seconds.
        connection.setReadTimeout(Integer.getInteger("monitor.proxy.readtimeout", 10) * 1000);
        connection.setRequestMethod(exchange.getRequestMethod());
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null) {
            connection.setRequestProperty("Content-Type", contentType);
        }
        // The body is read fully into memory. Output is turned on only for a non-empty body, since
        // doing so on a GET makes HttpURLConnection send a POST.
        byte[] body = ByteStreams.toByteArray(exchange.getRequestBody());
        if (body.length > 0) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        int status = connection.getResponseCode();
        // HttpURLConnection throws from getInputStream for status 400 and above, so the error
        // stream is read instead; when it is null, the reply is empty.
        InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        byte[] reply = in == null ? new byte[0] : ByteStreams.toByteArray(in);
        reply(exchange, status, connection.getContentType(), reply);
    }

    /**
     * An empty body is sent with length -1, so no body follows; the exchange is closed here on
     * every path of handle0.
     */
    private static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }
}
