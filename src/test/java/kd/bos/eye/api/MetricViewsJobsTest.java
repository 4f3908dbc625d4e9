/*
 * Integration tests that drive the monitoring server over HTTP through EyeClient and check its
 * metric views. A gauge registered in the local metric system must appear in the unified listing,
 * description and range query, and in both JSON registry routes. A local HTTP server serving
 * Prometheus text is wired in by saving a storage URL in the shared configuration. The metric page
 * and its chart definitions are checked against the Jolokia read route. Every test that changes
 * process-wide state (system properties, saved configuration, registered metrics) puts it back in
 * a finally block.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.metric.MetricSystem;

/**
 * The views of metrics: the unified metrics, read from the configured metric storage (by default
 * this cluster's own Prometheus endpoint, else the Prometheus text at the configured URL), this
 * node's registry as JSON, and the metric page with the chart definitions it reads through Jolokia.
 */
class MetricViewsJobsTest {
    /**
     * Base of the unified metrics routes; every call below appends a route name such as
     * queryMetrics or metaMetrics.
     */
    private static final String PATH = "/monitor/eye/unifiedmetrics/";

    /**
     * The monitoring server is started once for the whole class, before any test sends a request.
     */
    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * The body is built by plain concatenation with no escaping, so labels must already be a JSON
     * object literal and metric must contain no quotes; start and end are epoch milliseconds.
     */
    private static JSONObject query(EyeClient admin, String metric, String labels, long start, long end) throws Exception {
        return admin.post(PATH + "queryMetrics", "{\"metric\":\"" + metric + "\",\"labels\":" + labels + ",\"startTime\":" + start
                + ",\"endTime\":" + end + "}").json();
    }

    @Test
    void theNodesMetricsAreListedDescribedQueriedAndServedAsJson() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The graph dictionary must offer at least one chart of type line.
        assertTrue(admin.get(PATH + "graphDictionary").json().getJSONArray("data").toJSONString().contains("\"type\":\"line\""));
        // The registry keeps the dotted name, while the unified views expose it with dots turned
        // into underscores, e.g. unified.test… becomes unified_test…; the routes at the end of
        // this block look it up by the dotted name.
        String name = EyeClient.unique("unified.test");
        String metric = name.replace('.', '_');
        MetricSystem.registerGauge(name, () -> 5);
        try {
            // The name is unique per run, so the keyword filter matches exactly this gauge.
            JSONArray metrics = admin.get(PATH + "metaMetrics?keyword=" + metric).json().getJSONArray("data");
            assertEquals(1, metrics.size());
            assertEquals("gauge", metrics.getJSONObject(0).getString("type"));
            JSONObject info = admin.get(PATH + "metaMetricInfo?metric=" + metric).json().getJSONObject("data");
            // Labels map each label name to the values seen for it; this node reports the single
            // instanceId monitor-1.
            assertEquals("[\"monitor-1\"]", info.getJSONObject("labels").getJSONArray("instanceId").toJSONString());
            // An unknown metric yields no data, only a message naming it.
            assertEquals("No metric nothing", admin.get(PATH + "metaMetricInfo?metric=nothing").json().getString("msg"));

            long now = System.currentTimeMillis();
            // A one-minute window ending now, filtered to this node, gives one series whose first
            // point is [time, value] with value 5.
            JSONArray series = query(admin, metric, "{\"instanceId\":\"monitor-1\"}", now - 60_000, now).getJSONObject("data").getJSONArray("series");
            assertEquals(1, series.size());
            assertEquals(5.0, series.getJSONObject(0).getJSONArray("points").getJSONArray(0).getDoubleValue(1));
            // A window from two hours to one hour ago ends before the gauge existed, so no series
            // comes back.
            assertTrue(query(admin, metric, "{}", now - 7_200_000, now - 3_600_000).getJSONObject("data").getJSONArray("series").isEmpty());
            for (String route : new String[]{"/monitor/eye/metrics", "/monitor/eye/pigeon/metrics"}) {
                assertEquals(5, admin.get(route).json().getJSONObject("data").getJSONObject("gauges").getJSONObject(name).getIntValue("value"));
            }

            // An unknown storage type makes listing fail with a message instead of data;
            // afterwards the property goes back to its old value, or to prometheus when none was
            // set, rather than being cleared.
            String type = System.getProperty(MetricSpiServiceLoaderImpl.STORAGE_TYPE_KEY);
            System.setProperty(MetricSpiServiceLoaderImpl.STORAGE_TYPE_KEY, "nosuch");
            try {
                assertTrue(admin.get(PATH + "metaMetrics").json().getString("msg").startsWith("No metric storage of type nosuch"));
            } finally {
                System.setProperty(MetricSpiServiceLoaderImpl.STORAGE_TYPE_KEY, type == null ? "prometheus" : type);
            }
        } finally {
            // Removing the gauge keeps it out of listings in later tests.
            MetricSystem.remove(name);
        }
    }

    @Test
    void aConfiguredUrlIsReadInTheTextFormat() throws Exception {
        // Ten minutes in the past, in milliseconds; written as the sample's own timestamp and
        // queried at ±1000 ms further down.
        long at = System.currentTimeMillis() - 600_000;
        // Two metric names share the fed_ prefix, which is why the listing must reach two: a
        // counter with HELP and TYPE whose path label holds a space and escaped quotes, and a
        // bucket sample with +Inf as its value.
        String text = "# HELP fed_requests_total Requests served.\n# TYPE fed_requests_total counter\n"
                + "fed_requests_total{path=\"/a \\\"b\\\"\",job=\"web\"} 3 " + at + "\n"
                + "fed_latency_bucket{le=\"+Inf\"} +Inf\n";
        // Port 0 lets the system choose a free port, read back through getAddress when the URL is
        // built.
        HttpServer storage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets the same text with status 200 and its exact byte length.
        storage.createContext("/federate", exchange -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        storage.start();
        EyeClient admin = EyeClient.admin();
        try {
            // The saved URL takes effect asynchronously, hence the polling loop.
            UnifiedConfigManager.getEyeConfigService().saveConfig(MetricSpiServiceLoaderImpl.STORAGE_URL_KEY,
                    "http://127.0.0.1:" + storage.getAddress().getPort() + "/federate");
            JSONArray metrics = null;
            // Polls at most 100 times with 100 ms pauses, about 10 s, until both fed_ metrics are
            // listed.
            for (int i = 0; i < 100 && (metrics == null || metrics.size() != 2); i++) {
                Thread.sleep(100);
                metrics = admin.get(PATH + "metaMetrics?keyword=fed_").json().getJSONArray("data");
            }
            assertEquals(2, metrics.size(), "the hook points the storage at the saved URL");
            JSONObject info = admin.get(PATH + "metaMetricInfo?metric=fed_requests_total").json().getJSONObject("data");
            assertEquals("counter Requests served.", info.getString("type") + " " + info.getString("help"));
            // The escaped quotes are decoded: the label value comes back as /a "b".
            assertEquals("[\"/a \\\"b\\\"\"]", info.getJSONObject("labels").getJSONArray("path").toJSONString());
            JSONArray point = query(admin, "fed_requests_total", "{\"job\":\"web\"}", at - 1000, at + 1000).getJSONObject("data")
                    .getJSONArray("series").getJSONObject(0).getJSONArray("points").getJSONArray(0);
            // The point keeps the sample's timestamp from the text, not the time of the read.
            assertEquals(at, point.getLongValue(0));
            assertEquals(3.0, point.getDoubleValue(1));
        } finally {
            // Undoes the saved URL and stops the server even when an assertion above failed.
            UnifiedConfigManager.getEyeConfigService().saveConfig(MetricSpiServiceLoaderImpl.STORAGE_URL_KEY, "");
            storage.stop(0);
        }
        // Waits up to about 10 s for the fed_ metrics to drop out of the listing so later tests do
        // not see them; it never fails if they stay.
        for (int i = 0; i < 100; i++) {
            JSONArray left = admin.get(PATH + "metaMetrics?keyword=fed_").json().getJSONArray("data");
            if (left != null && left.isEmpty()) {
                break;
            }
            Thread.sleep(100);
        }
    }

    @Test
    void thePageReadsTheChartsThroughJolokia() throws Exception {
        EyeClient admin = EyeClient.admin();
        String page = admin.get("/monitor/eye/metric").body;
        // The page embeds the three URLs its scripts call: the Jolokia API, the chart definitions
        // and the JMX proxy.
        assertTrue(page.contains("var jmxapiUrl = '/monitor/goldeye/jmxapi', chartJsonUrl = '/monitor/goldeye/charts.json', "
                + "jmxProxyUrl = '/monitor/eye/jmxProxy';"), page);
        // A missing asset and a path climbing out with .. both answer 404.
        assertEquals(404, admin.get("/monitor/eye/metric/missing.js").status);
        assertEquals(404, admin.get("/monitor/eye/metric/../permission-mapping.json").status);

        // The chart definitions are fetched with a plain client, not the signed-in admin one.
        JSONArray charts = JSON.parseArray(new EyeClient().get("/monitor/goldeye/charts.json").body);
        assertEquals("Heap memory", charts.getJSONObject(0).getString("title"));
        assertEquals("GC count", charts.getJSONObject(charts.size() - 1).getString("title"));
        JSONArray reads = new JSONArray();
        for (Object chart : charts) {
            for (Object series : ((JSONObject) chart).getJSONArray("series")) {
                // Each series is copied so the chart stays untouched, its display name is dropped
                // and it is turned into a Jolokia read request; the remaining fields are sent as
                // they are.
                JSONObject read = new JSONObject((JSONObject) series);
                read.remove("name");
                read.put("type", "read");
                reads.add(read);
            }
        }
        // One bulk request carries all reads; the reply holds one entry per read, and each must
        // have status 200.
        JSONArray values = JSON.parseArray(admin.post("/monitor/goldeye/jmxapi/", reads.toJSONString()).body);
        assertEquals(reads.size(), values.size());
        values.forEach(value -> assertEquals(200, ((JSONObject) value).getIntValue("status"), value.toString()));
    }

    @Test
    void theAccountDatabasePoolGetsAChartOnceARouteUsedIt() throws Exception {
        // Calling a route for account 1001 makes the server use that account's database pool,
        // which then gets its own chart.
        EyeClient.admin().get("/monitor/eye/sceneInfos?accountId=1001");
        JSONObject chart = JSON.parseArray(new EyeClient().get("/monitor/goldeye/connectcharts.json").body).stream()
                .map(c -> (JSONObject) c).filter(c -> "Pool (postgres@127.0.0.1-5432/test)".equals(c.getString("title"))).findFirst().orElse(null);
        JSONArray series = chart.getJSONArray("series");
        assertTrue(series.stream().map(c -> ((JSONObject) c).getString("attribute")).collect(Collectors.toList())
                .containsAll(Arrays.asList("ActiveConnections", "IdleConnections", "TotalConnections")), series.toString());
        // The TotalConnections series becomes a read request the same way as above; a value above
        // 0 shows the pool holds connections.
        JSONObject total = new JSONObject((JSONObject) series.stream().filter(c -> "TotalConnections".equals(((JSONObject) c).getString("attribute")))
                .findFirst().get());
        total.remove("name");
        total.put("type", "read");
        assertTrue(JSON.parseArray(EyeClient.admin().post("/monitor/goldeye/jmxapi/", "[" + total + "]").body).getJSONObject(0).getIntValue("value") > 0);
    }
}
