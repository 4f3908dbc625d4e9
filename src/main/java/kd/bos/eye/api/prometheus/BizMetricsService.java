/*
 * Static helpers that a metrics HTTP handler combines. auth checks the scraper's header against
 * system properties that are read on each call, isAcceptGzip decides whether the body may be
 * compressed, and getMetrics renders every collector in the default registry. getMetrics closes
 * the stream it is given, so it must be the last write to the response.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.exporter.common.TextFormat;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * The scrape side of the Prometheus endpoints: the Basic credential that a scraper must send
 * (settings monitor.metrics.auth.username and monitor.metrics.auth.password), the gzip
 * negotiation and the business metrics of this node (the default Prometheus registry) in text
 * format 0.0.4.
 */
public class BizMetricsService {
    public static final String AUTH_USERNAME_KEY = "monitor.metrics.auth.username";
    public static final String AUTH_PASSWORD_KEY = "monitor.metrics.auth.password";
    private static final String BASIC = "Basic ";

    /**
     * True when the first Authorization value is "Basic base64(user:password)" of the configured
     * credential. No header, another scheme or no configured credential is false.
     *
     * @throws IllegalArgumentException when the Basic value is not Base64
     */
    public static boolean auth(List<String> authorization) {
        String username = System.getProperty(AUTH_USERNAME_KEY);
        String password = System.getProperty(AUTH_PASSWORD_KEY);
        // An unset or empty username makes every call return false; an empty password is allowed.
        if (authorization == null || authorization.isEmpty() || username == null || username.isEmpty() || password == null) {
            return false;
        }
        // Only the first header value is checked.
        String value = authorization.get(0);
        // The scheme is matched without regard to case, so "basic " also passes.
        if (value == null || !value.regionMatches(true, 0, BASIC, 0, BASIC.length())) {
            return false;
        }
        // User u with password p gives the header "Basic dTpw", which decodes to "u:p".
        String credential = new String(Base64.getDecoder().decode(value.substring(BASIC.length()).trim()), StandardCharsets.UTF_8);
        // The whole string is compared exactly, so a colon inside the password still matches.
        return credential.equals(username + ":" + password);
    }

    /**
     * True when the request's Accept-Encoding names gzip.
     */
    public static boolean isAcceptGzip(HttpExchange exchange) {
        List<String> encodings = exchange.getRequestHeaders().get("Accept-Encoding");
        if (encodings == null) {
            return false;
        }
        for (String encoding : encodings) {
            // Substring match, so a value such as "gzip, deflate" counts.
            if (encoding != null && encoding.toLowerCase().contains("gzip")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes this node's business metrics to the stream and closes it.
     */
    public static void getMetrics(OutputStream out) throws IOException {
        // The writer wraps the caller's stream, so closing it also closes that stream.
        try (Writer writer = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
            TextFormat.write004(writer, CollectorRegistry.defaultRegistry.metricFamilySamples());
        }
    }
}
