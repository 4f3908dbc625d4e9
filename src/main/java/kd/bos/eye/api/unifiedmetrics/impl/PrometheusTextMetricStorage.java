/*
 * Each storage call fetches the exposition text over HTTP and parses it into type and help lines
 * keyed by family and sample lists keyed by sample name. The call then answers from that one
 * snapshot; nothing is kept between calls. describe and familyOf map a sample name such as
 * x_bucket back to its family for type and help. query filters samples by time and labels into
 * one-point series.
 */
package kd.bos.eye.api.unifiedmetrics.impl;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.eye.api.prometheus.BizMetricsService;
import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;
import kd.bos.eye.util.HttpClients;

/**
 * The metric storage of type "prometheus", read in the Prometheus text format (0.0.4) at the
 * storage URL: a scrape target, or a Prometheus server's /federate endpoint. Without a URL it is
 * this cluster's own endpoint /monitor/eye/prometheus on this node (the nodes' metric registries),
 * called with the scrape credential of BizMetricsService. The text holds each series' latest
 * sample only, so a range query gives that one point when it lies in the range (a sample without
 * timestamp counts as read now, in a range that ends less than a step before now).
 */
public class PrometheusTextMetricStorage implements MetricStorage {
    /**
     * Used for both timeout arguments of HttpClients.get.
     */
    private static final int TIMEOUT = 10000;
    /**
     * Tried in this order, and the first match wins: requests_total maps to requests,
     * latency_bucket to latency.
     */
    private static final String[] SUFFIXES = {"_total", "_created", "_count", "_sum", "_bucket"};

    /**
     * Volatile because the config hook writes it while request threads read it; empty selects the
     * local endpoint.
     */
    private volatile String url = "";

    @Override
    public String type() {
        return "prometheus";
    }

    @Override
    public void setUrl(String url) {
        this.url = url == null ? "" : url;
    }

    @Override
    public List<Map<String, Object>> metricNames(String keyword) throws IOException {
        Exposition exposition = read();
        List<Map<String, Object>> metrics = new ArrayList<>();
        // The TreeSet sorts the names; keyword matching is case-sensitive.
        for (String name : new TreeSet<>(exposition.samples.keySet())) {
            if (keyword == null || keyword.isEmpty() || name.contains(keyword)) {
                metrics.add(describe(exposition, name));
            }
        }
        return metrics;
    }

    @Override
    public Map<String, Object> metricInfo(String metric) throws IOException {
        Exposition exposition = read();
        List<Sample> samples = exposition.samples.get(metric);
        if (samples == null) {
            return null;
        }
        // Sorted maps give labels in name order, each with distinct sorted values: samples with
        // method GET, POST and GET give method: [GET, POST].
        Map<String, TreeSet<String>> labels = new TreeMap<>();
        for (Sample sample : samples) {
            sample.labels.forEach((label, value) -> labels.computeIfAbsent(label, key -> new TreeSet<>()).add(value));
        }
        Map<String, Object> info = describe(exposition, metric);
        info.put("labels", labels);
        return info;
    }

    @Override
    public List<Map<String, Object>> query(String metric, Map<String, String> labels, long start, long end, long step) throws IOException {
        long now = System.currentTimeMillis();
        List<Map<String, Object>> series = new ArrayList<>();
        for (Sample sample : read().samples.getOrDefault(metric, Collections.emptyList())) {
            long timestamp = sample.timestamp == null ? now : sample.timestamp;
            // a sample read now lies in a range that reaches the last step before now
            long last = sample.timestamp == null ? end + step : end;
            // A sample matches when it holds every requested label pair; an empty labels map
            // matches all samples of the metric.
            if (timestamp < start || timestamp > last || !sample.labels.entrySet().containsAll(labels.entrySet())) {
                continue;
            }
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("labels", sample.labels);
            // Each sample becomes its own series with a single [timestamp, value] point; step only
            // widens the time check above.
            one.put("points", Collections.singletonList(new Object[]{timestamp, sample.value}));
            series.add(one);
        }
        return series;
    }

    private Map<String, Object> describe(Exposition exposition, String name) {
        // A name with its own TYPE line is its own family; otherwise the suffix is stripped, so
        // x_count finds the type and help declared for x.
        String family = exposition.types.containsKey(name) ? name : familyOf(name);
        Map<String, Object> metric = new LinkedHashMap<>();
        metric.put("name", name);
        // help is null when no HELP line names the family.
        metric.put("type", exposition.types.getOrDefault(family, "untyped"));
        metric.put("help", exposition.helps.get(family));
        return metric;
    }

    private static String familyOf(String name) {
        for (String suffix : SUFFIXES) {
            if (name.endsWith(suffix)) {
                return name.substring(0, name.length() - suffix.length());
            }
        }
        return name;
    }

    private Exposition read() throws IOException {
        String target = url;
        Map<String, String> headers = new HashMap<>();
        // Only the local endpoint gets the Authorization header; a configured URL is called
        // without one.
        if (target.isEmpty()) {
            target = "http://127.0.0.1:" + System.getProperty("EYE_HTTP_PORT") + "/monitor/eye/prometheus";
            // An unset property appears as the text null inside the credential.
            String credential = System.getProperty(BizMetricsService.AUTH_USERNAME_KEY) + ":" + System.getProperty(BizMetricsService.AUTH_PASSWORD_KEY);
            headers.put("Authorization", "Basic " + Base64.getEncoder().encodeToString(credential.getBytes(StandardCharsets.UTF_8)));
        }
        return parse(HttpClients.get(target, headers, TIMEOUT, TIMEOUT));
    }

    /**
     * Reads the text format: "# TYPE name type", "# HELP name text" and sample lines
     * "name{label="value",...} value [timestamp]".
     */
    static Exposition parse(String text) {
        Exposition exposition = new Exposition();
        // Lines are trimmed, so text with CRLF line ends parses too.
        for (String line : text.split("\n")) {
            line = line.trim();
            if (line.startsWith("#")) {
                // Splitting into at most four parts keeps the help text whole: # HELP x Some text
                // gives [#, HELP, x, Some text].
                String[] parts = line.split("\\s+", 4);
                // A TYPE line needs all four parts; other comment lines are skipped.
                if (parts.length >= 4 && "TYPE".equals(parts[1])) {
                    exposition.types.put(parts[2], parts[3].trim());
                } else if (parts.length >= 3 && "HELP".equals(parts[1])) {
                    // A HELP line with no text stores the empty string.
                    exposition.helps.put(parts[2], parts.length > 3 ? parts[3] : "");
                }
            } else if (!line.isEmpty()) {
                Sample sample = parseSample(line);
                // Samples of one name collect in text order, one entry per line.
                exposition.samples.computeIfAbsent(sample.name, key -> new ArrayList<>()).add(sample);
            }
        }
        return exposition;
    }

    private static Sample parseSample(String line) {
        Sample sample = new Sample();
        int pos = 0;
        // The name ends at the first brace or whitespace.
        while (pos < line.length() && line.charAt(pos) != '{' && !Character.isWhitespace(line.charAt(pos))) {
            pos++;
        }
        sample.name = line.substring(0, pos);
        if (pos < line.length() && line.charAt(pos) == '{') {
            pos++;
            // Reads one label per pass until the closing brace; a line that ends inside the braces
            // throws StringIndexOutOfBoundsException.
            while (line.charAt(pos) != '}') {
                int eq = line.indexOf('=', pos);
                String label = line.substring(pos, eq).trim();
                StringBuilder value = new StringBuilder();
                // The value starts after the first quote that follows the equals sign.
                pos = line.indexOf('"', eq) + 1;
                for (char c; (c = line.charAt(pos)) != '"'; pos++) {
                    // A backslash takes the next character literally, except n, which becomes a
                    // newline: a\"b reads as a"b.
                    if (c == '\\') {
                        char next = line.charAt(++pos);
                        value.append(next == 'n' ? '\n' : next);
                    } else {
                        value.append(c);
                    }
                }
                // A repeated label keeps its last value.
                sample.labels.put(label, value.toString());
                pos++;
                // Skips the separator before the next label, including a trailing comma before the
                // brace.
                while (line.charAt(pos) == ',' || Character.isWhitespace(line.charAt(pos))) {
                    pos++;
                }
            }
            // Steps past the closing brace.
            pos++;
        }
        // What remains is the value and an optional timestamp in epoch ms.
        String[] rest = line.substring(pos).trim().split("\\s+");
        sample.value = number(rest[0]);
        sample.timestamp = rest.length > 1 ? Long.valueOf(rest[1]) : null;
        return sample;
    }

    private static double number(String value) {
        // Double.parseDouble does not accept +Inf or -Inf, hence the explicit cases; NaN it parses
        // on its own.
        if ("+Inf".equals(value)) {
            return Double.POSITIVE_INFINITY;
        }
        return "-Inf".equals(value) ? Double.NEGATIVE_INFINITY : Double.parseDouble(value);
    }

    static final class Exposition {
        /**
         * types and helps are keyed by the name in the comment line, samples by each sample's own
         * name.
         */
        final Map<String, String> types = new HashMap<>();
        final Map<String, String> helps = new HashMap<>();
        final Map<String, List<Sample>> samples = new HashMap<>();
    }

    static final class Sample {
        String name;
        /**
         * A TreeMap keeps label order stable, so the same labels print the same way in every
         * series.
         */
        final Map<String, String> labels = new TreeMap<>();
        double value;
        /**
         * Null when the line had no timestamp; query then uses the time of the read.
         */
        Long timestamp;
    }
}
