/*
 * Tests for the Prometheus scrape routes: the node route for the MetricSystem registry, the
 * cluster route that adds the output of the other registered instances, and the same pair for
 * business metrics held in the Prometheus client's default registry. A local HTTP server
 * registered as a cluster instance acts as the peer and records the Authorization header the
 * cluster routes pass on. The Basic credential comes from system properties and is built once
 * before the tests run.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.commons.io.IOUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.prometheus.BizMetricsService;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.metric.MetricSystem;
import kd.bos.zk.ZKFactory;

/**
 * The Prometheus endpoints of this node and of the cluster, for the metric registry and for the
 * business metrics.
 */
class PrometheusJobsTest {
    /**
     * "Basic " plus the Base64 of username:password taken from the configured properties.
     */
    private static String BASIC;

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        BASIC = "Basic " + Base64.getEncoder().encodeToString((System.getProperty(BizMetricsService.AUTH_USERNAME_KEY) + ":"
                + System.getProperty(BizMetricsService.AUTH_PASSWORD_KEY)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Status, Content-Encoding and the (unzipped) body of a scrape.
     */
    static String[] scrape(String path, String authorization, boolean gzip) throws Exception {
        // getInputStream throws for an error status, so every answer here must be a success;
        // denials show up as body text.
        HttpURLConnection connection = (HttpURLConnection) new URL(EyeClient.base() + path).openConnection();
        if (authorization != null) {
            connection.setRequestProperty("Authorization", authorization);
        }
        if (gzip) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        byte[] body;
        try (InputStream in = connection.getInputStream()) {
            body = IOUtils.toByteArray(in);
        }
        String encoding = connection.getHeaderField("Content-Encoding");
        // The body is unzipped only when the server declared gzip. The result is [status,
        // Content-Encoding or null, text].
        InputStream text = "gzip".equals(encoding) ? new GZIPInputStream(new ByteArrayInputStream(body)) : new ByteArrayInputStream(body);
        return new String[]{String.valueOf(connection.getResponseCode()), encoding, IOUtils.toString(text, StandardCharsets.UTF_8)};
    }

    @Test
    void theNodeAndClusterEndpointsServeASignedInScraper() throws Exception {
        String gaugeName = EyeClient.unique("biz_test_gauge");
        // The same name is used twice on purpose: the business gauge holds 7 while the registry
        // gauge returns 8, so each route's output shows which source it read.
        Gauge biz = Gauge.build().name(gaugeName).help("a business gauge").register();
        biz.set(7);
        MetricSystem.registerGauge(gaugeName, () -> 8);
        MetricSystem.getMetricRegistry().meter(gaugeName + ".meter").mark(3);
        Map<String, String> seen = new HashMap<>();
        HttpServer peer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[]{"/monitor/eye/prometheusmetrics", "/monitor/eye/biz/prometheusmetrics"}) {
            // The peer answers 200 either way and records the header it got. With the exact
            // credential it returns a metric line labelled with its path and the exposition
            // content type; otherwise it returns denial text.
            peer.createContext(path, exchange -> {
                seen.put(path, exchange.getRequestHeaders().getFirst("Authorization"));
                boolean accepted = BASIC.equals(exchange.getRequestHeaders().getFirst("Authorization"));
                if (accepted) {
                    exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8");
                }
                byte[] bytes = (accepted ? "peer_metric{path=\"" + path + "\"} 1\n" : "Access denied: auth failed.").getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, bytes.length);
                exchange.getResponseBody().write(bytes);
                exchange.close();
            });
        }
        peer.start();
        // The key and hostMonitorPort carry the peer's port, which is how the cluster routes reach
        // it.
        String nodeKey = EyeClient.unique("prom-peer") + "(127.0.0.1:" + peer.getAddress().getPort() + ")";
        ClusterInstances.register(nodeKey, "{\"appName\":\"prompeer\",\"instanceId\":\"prom-peer\",\"ip\":\"127.0.0.1\",\"hostIp\":\"127.0.0.1\","
                + "\"hostMonitorPort\":\"" + peer.getAddress().getPort() + "\"}", false);
        try {
            // The node route words its denial in lower case, while the business route at 430
            // starts with a capital.
            assertEquals("access denied: auth failed.", scrape("/monitor/eye/prometheusmetrics", null, false)[2]);
            // "!!" is not valid Base64, and the decoding error shows up in the denial text.
            assertTrue(scrape("/monitor/eye/prometheusmetrics", "Basic !!", false)[2].startsWith("access denied: Illegal base64"));
            // The trailing slash is accepted, and asking for gzip gets a gzip answer.
            String[] node = scrape("/monitor/eye/prometheusmetrics/", BASIC, true);
            assertEquals("gzip", node[1]);
            // Registry metrics get appName, instanceId and ip labels, and the dotted meter name
            // becomes a _meter_total counter.
            assertTrue(node[2].contains("# TYPE " + gaugeName + " gauge\n" + gaugeName + "{appName=\"monitor\",instanceId=\"monitor-1\",ip=\"")
                    && node[2].contains("\"} 8\n") && node[2].contains("# TYPE " + gaugeName + "_meter_total counter\n"), node[2]);

            String cluster = scrape("/monitor/eye/prometheus", BASIC, true)[2];
            assertTrue(cluster.startsWith("# TYPE") && cluster.contains(gaugeName + "{appName=\"monitor\""), cluster);
            // The local output comes first and the peer's output is appended last.
            assertTrue(cluster.endsWith("peer_metric{path=\"/monitor/eye/prometheusmetrics\"} 1\n"), cluster);

            assertEquals("Access denied: auth failed.", scrape("/monitor/eye/biz/prometheusmetrics", null, false)[2]);
            String[] local = scrape("/monitor/eye/biz/prometheusmetrics", BASIC, true);
            assertEquals("gzip", local[1]);
            assertTrue(local[2].contains("# HELP " + gaugeName + " a business gauge\n# TYPE " + gaugeName + " gauge\n" + gaugeName + " 7.0\n"), local[2]);
            String bizCluster = scrape("/monitor/eye/biz/prometheus", BASIC, false)[2];
            assertTrue(bizCluster.contains(gaugeName + " 7.0\n") && bizCluster.endsWith("peer_metric{path=\"/monitor/eye/biz/prometheusmetrics\"} 1\n"), bizCluster);
            assertEquals(BASIC, seen.get("/monitor/eye/prometheusmetrics"));
            assertEquals(BASIC, seen.get("/monitor/eye/biz/prometheusmetrics"));
            for (String path : new String[]{"/monitor/eye/prometheus", "/monitor/eye/biz/prometheus"}) {
                // A lower-case scheme passes the local check (see the auth test) but the peer
                // compares exactly and refuses it; the merged output still has the local metrics
                // and leaves out the peer's denial text.
                String refusedByPeer = scrape(path, BASIC.replace("Basic", "basic"), false)[2];
                assertTrue(refusedByPeer.contains(gaugeName) && !refusedByPeer.contains("denied"), refusedByPeer);
            }
        } finally {
            ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(ZKFactory.getZkRootPath(System.getProperty("configUrl"))
                    + System.getProperty("clusterName") + "/runtime/monitor/nodes/" + nodeKey);
            peer.stop(0);
            // Unregistering and removing both gauges and the meter keeps them out of later
            // scrapes.
            CollectorRegistry.defaultRegistry.unregister(biz);
            MetricSystem.remove(gaugeName);
            MetricSystem.remove(gaugeName + ".meter");
        }
    }

    @Test
    void onlyTheConfiguredBasicCredentialPasses() {
        // The scheme word is matched without regard to case.
        assertTrue(BizMetricsService.auth(Collections.singletonList(BASIC.replace("Basic", "basic"))));
        assertFalse(BizMetricsService.auth(Collections.singletonList("Bearer " + BASIC.substring(6))));
        // A list whose first entry is wrong fails, even though a later entry holds the right
        // credential.
        assertFalse(BizMetricsService.auth(Arrays.asList("Basic " + Base64.getEncoder().encodeToString("prometheus:wrong".getBytes()), BASIC)));
        // Input that is not Base64 throws rather than returning false; the node route turns this
        // into the denial text seen at 420.
        assertThrows(IllegalArgumentException.class, () -> BizMetricsService.auth(Collections.singletonList("Basic a*b")));
    }
}
