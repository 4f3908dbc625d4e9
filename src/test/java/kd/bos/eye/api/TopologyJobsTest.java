/*
 * Indexes five spans of two traces into monitor_trace_span before the tests, then checks two
 * things. The first is the cluster and service topology of a node registered for the length of one
 * test. The second is the topoAnalyse dependency analysis of the stored traces. A, B and C are
 * unique service names, so data from other runs never matches. NOW anchors both the span
 * timestamps and the query window. The trace switch is turned on for the analysis and restored
 * afterwards.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.zk.ZKFactory;

/**
 * The cluster and service topology of the registered nodes, and the dependency analysis of the
 * traces the test stores in the trace index.
 */
class TopologyJobsTest {
    /**
     * B and C are derived from A, so a single unique call names all three services.
     */
    private static final String A = EyeClient.unique("topa");
    private static final String B = A + "-b";
    private static final String C = A + "-c";
    /**
     * NOW is fixed once, so spans placed 20 s before it fall inside the window that starts 60 s
     * before it.
     */
    private static final long NOW = System.currentTimeMillis();

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        StringBuilder bulk = new StringBuilder();
        // thresholds 5 s and 10 s: a slow entry of A calling B (warn), which calls C (normal)
        span(bulk, A + "t1", "a1", null, A, "/api/a", 0, 12_000);
        span(bulk, A + "t1", "a2", "a1", A, "select", 10, 100);
        span(bulk, A + "t1", "b1", "a1", B, "callB", 20, 7_000);
        span(bulk, A + "t1", "c1", "b1", C, "callC", 30, 1_000);
        // A second, 1 s entry of A gives A two calls, one slow (12 s) and one normal, averaging
        // (12000 + 1000) / 2 = 6500.
        span(bulk, A + "t2", "a3", null, A, "/api/a", 5_000, 1_000);
        try (RestClient es = RestClient.builder(new HttpHost("127.0.0.1", Integer.getInteger("es.http.port"))).build()) {
            // refresh=true makes the documents searchable before the request returns, so the tests
            // do not race indexing.
            Request request = new Request("POST", "/monitor_trace_span/_doc/_bulk?refresh=true");
            request.setEntity(new NStringEntity(bulk.toString(), ContentType.create("application/x-ndjson")));
            es.performRequest(request);
        }
    }

    /**
     * Appends one bulk pair: an empty index action, then the span source, each on its own line.
     * The timestamp is NOW - 20000 + start, so a start of 5000 becomes NOW - 15000.
     */
    private static void span(StringBuilder bulk, String traceId, String id, String parentId, String service, String name, long start, long duration) {
        // Every segment opens by closing the previous string value with a quote. A null parentId
        // therefore adds nothing, and the name segment closes the id instead.
        bulk.append("{\"index\":{}}\n{\"traceId\":\"").append(traceId).append("\",\"id\":\"").append(id)
                .append(parentId == null ? "" : "\",\"parentId\":\"" + parentId).append("\",\"name\":\"").append(name)
                .append("\",\"serviceName\":\"").append(service).append("\",\"ip\":\"127.0.0.1\",\"timestamp\":")
                .append(NOW - 20_000 + start).append(",\"duration\":").append(duration).append("}\n");
    }

    /**
     * Registers a node for the duration of the work.
     */
    static void withNode(String nodeKey, String json, Runnable work) throws Exception {
        // The finally block deletes the node under the cluster's runtime/monitor/nodes path, so a
        // failing assertion does not leave it registered for other tests.
        ClusterInstances.register(nodeKey, json, false);
        try {
            work.run();
        } finally {
            ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(
                    ZKFactory.getZkRootPath(System.getProperty("configUrl")) + System.getProperty("clusterName") + "/runtime/monitor/nodes/" + nodeKey);
        }
    }

    @Test
    void theTopologyGroupsNodesByAppAndInstancesByAppId() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The node key has the form name(ip:port), and the JSON carries the app name, instance id,
        // app ids, ip and monitor port that the topology reads.
        withNode(A + "(127.0.0.3:1)", "{\"appName\":\"" + A + "\",\"instanceId\":\"" + A + "-1\",\"appIds\":[\"" + A + "-id\"],"
                + "\"ip\":\"127.0.0.3\",\"monitorPort\":\"1\"}", () -> {
            try {
                JSONObject topology = admin.get("/monitor/eye/topology").json().getJSONObject("data");
                assertEquals(System.getProperty("clusterName"), topology.getString("clusterName"));
                assertEquals(A + "-1", topology.getJSONObject("apps").getJSONArray(A).getJSONObject(0).getString("instanceId"));
                // The console itself is expected among the apps, as app "monitor" with instance
                // "monitor-1".
                assertEquals("monitor-1", topology.getJSONObject("apps").getJSONArray("monitor").getJSONObject(0).getString("instanceId"));
                // With an appId filter only that app id is returned, while the unfiltered call
                // below merely has to contain it.
                JSONObject services = admin.get("/monitor/eye/serviceInstance/topology?appId=" + A + "-id").json().getJSONObject("data");
                assertEquals(1, services.size());
                assertEquals("127.0.0.3", services.getJSONArray(A + "-id").getJSONObject(0).getString("hostIp"));
                assertTrue(admin.get("/monitor/eye/serviceInstance/topology").json().getJSONObject("data").containsKey(A + "-id"));
            } catch (Exception e) {
                // Runnable.run cannot throw checked exceptions, so they are rethrown unchecked to
                // still fail the test.
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Posts the trace switch through governConfig, then waits via ConfigJobsTest.waitForProperty
     * until gov.trace.enable shows the value, so later queries see the new setting.
     */
    private static void switchTrace(EyeClient admin, String enable) throws Exception {
        admin.post("/monitor/eye/config/governConfig", "{\"requestType\":2,\"traceEnable\":\"" + enable + "\"}");
        assertEquals(enable, ConfigJobsTest.waitForProperty("gov.trace.enable", enable));
    }

    @Test
    void tracesAreAnalysedIntoCallsBetweenServicesClassedByDuration() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The previous value, "true" when unset, is put back in the finally block.
        String before = System.getProperty("gov.trace.enable", "true");
        // startDate is formatted in the local time zone with milliseconds and URL-encoded because
        // of its space and colons.
        String window = "startDate=" + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(NOW - 60_000)), "UTF-8");
        try {
            switchTrace(admin, "true");
            JSONObject topo = admin.get("/monitor/eye/topoAnalyse?serviceName=" + A + "&" + window).json().getJSONObject("data");
            JSONArray nodes = topo.getJSONArray("nodes");
            // The nodes are A, B and C, in that order. B's single 7 s call lies between the 5 s
            // and 10 s thresholds, hence one warn.
            assertEquals(3, nodes.size());
            JSONObject a = nodes.getJSONObject(0);
            assertEquals(A, a.getString("serviceName"));
            assertEquals(2, a.getIntValue("total"));
            assertEquals(1, a.getIntValue("slow"));
            assertEquals(1, a.getIntValue("normal"));
            assertEquals(6500, a.getIntValue("avgDuration"));
            assertEquals(1, nodes.getJSONObject(1).getIntValue("warn"));
            JSONArray edges = topo.getJSONArray("edges");
            // The edges are A to B and B to C. The 1 s call to C counts as normal.
            assertEquals(2, edges.size());
            assertEquals(B, edges.getJSONObject(0).getString("target"));
            assertEquals(C, edges.getJSONObject(1).getString("target"));
            assertEquals(1, edges.getJSONObject(1).getIntValue("normal"));

            JSONArray apis = admin.get("/monitor/eye/topoAnalyse/queryApi?serviceName=" + A + "&" + window).json().getJSONArray("data");
            // Both traces enter A through /api/a, so a single API is listed, with the larger
            // duration of 12000 as its maximum.
            assertEquals(1, apis.size());
            assertEquals("/api/a", apis.getJSONObject(0).getString("name"));
            assertEquals(12_000, apis.getJSONObject(0).getIntValue("maxDuration"));

            JSONArray spans = admin.get("/monitor/eye/topoAnalyse/queryInvokeDetail?traceId=" + A + "t1").json().getJSONObject("data").getJSONArray("spans");
            // All four spans of t1 are returned. The first, the 12 s root, is slow and the last,
            // the 1 s call to C, is normal.
            assertEquals(4, spans.size());
            assertEquals("slow", spans.getJSONObject(0).getString("level"));
            assertEquals("normal", spans.getJSONObject(3).getString("level"));
            assertEquals(-1, admin.get("/monitor/eye/topoAnalyse/queryInvokeDetail?traceId=" + A + "none").json().getIntValue("code"));
            // An unknown trace id and a query without startDate are both answered with code -1.
            assertEquals(-1, admin.get("/monitor/eye/topoAnalyse?serviceName=" + A).json().getIntValue("code"));

            switchTrace(admin, "false");
            // With the switch off, the reply names the switch and its value instead of holding an
            // analysis.
            JSONObject off = admin.get("/monitor/eye/topoAnalyse?" + window).json().getJSONObject("data");
            assertEquals("false", off.getString("enable"));
            assertEquals("gov.trace.enable", off.getString("key"));
        } finally {
            switchTrace(admin, before);
        }
    }
}
