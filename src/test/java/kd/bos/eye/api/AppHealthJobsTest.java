/*
 * Checks the app-health endpoints against a node the test registers itself, pointing at this
 * server's own HTTP port. The setup writes log documents and node metric documents straight into
 * the cluster's indices. The first test reads those back as app names, exception counts and
 * details, load level and forwarding. The second compares the seeded metrics with the indicator
 * thresholds, raises one threshold to flip the result, and restores the original indicator
 * afterwards. Both tests share the unique app name and a time window built in start.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * App health: app names, exceptions per node, the load-balancing state, forwarding to a node,
 * the health indicators and checks, on a node the test registers and the logs and metric
 * documents it writes.
 */
class AppHealthJobsTest {
    /**
     * A unique app name keeps documents written by earlier runs out of every count below.
     */
    private static final String APP = EyeClient.unique("health");
    private static final String NODE = APP + "(127.0.0.1:" + System.getProperty("EYE_HTTP_PORT") + ")";
    private static final String NODE_JSON = "{\"appName\":\"" + APP + "\",\"instanceId\":\"" + APP + "-1\",\"ip\":\"127.0.0.1\","
            + "\"monitorPort\":\"" + System.getProperty("EYE_HTTP_PORT") + "\"}";
    /**
     * Only a JSON fragment, "time":[from,to], spliced into request bodies; it spans from ten
     * minutes ago to one minute ahead.
     */
    private static String time;

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // With now at 12:00:00.000Z this gives ["11:50:00.000Z","12:01:00.000Z"], which holds
        // every seeded log.
        time = "\"time\":[\"" + utc.format(new Date(now - 600_000)) + "\",\"" + utc.format(new Date(now + 60_000)) + "\"]";
        // Two ERROR logs and one INFO log: the exception count and detail total must both come out
        // as 2, so INFO is left out.
        String[] levels = {"ERROR", "ERROR", "INFO"};
        for (int i = 0; i < levels.length; i++) {
            JSONObject log = new JSONObject();
            log.put("appName", APP);
            log.put("instanceId", APP + "-1");
            log.put("level", levels[i]);
            log.put("exceptionClass", "java.lang.IllegalStateException");
            log.put("message", "failure " + i);
            // Each log is one second older than the one before, so "failure 0" is the newest and
            // is expected first in the details.
            log.put("time", utc.format(new Date(now - i * 1000)));
            DashboardJobsTest.index(System.getProperty("clusterName") + "-log-" + LocalDate.now(), log);
        }
        // Two metric documents 5 s apart carry node health 10 and then 40; the load reporter must
        // show the later one, 40, labelled "Busy".
        int[] health = {10, 40};
        for (int i = 0; i < health.length; i++) {
            JSONObject doc = new JSONObject();
            doc.put("timestamp", now - 10_000 + i * 5000);
            doc.put("appName", APP);
            doc.put("instanceId", APP + "-1");
            doc.put("ip", "127.0.0.1");
            // A CPU load of 90 is above the seeded threshold of 80, so the first check is
            // unhealthy. The heap figures are 512 MiB used of 1 GiB.
            doc.put("kd.metrics.jvm.system.cpuLoadAvg.mean", 90.0);
            doc.put("kd.metrics.jvm.memory.heap.used", 536870912L);
            doc.put("kd.metrics.jvm.memory.heap.max", 1073741824L);
            doc.put("kd.metrics.mservice.nodehealth", health[i]);
            // The metrics index uses the lower-cased cluster name, unlike the log index above.
            DashboardJobsTest.index(System.getProperty("clusterName").toLowerCase() + "-metrics-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now)), doc);
        }
    }

    @Test
    void namesExceptionsLoadAndForwardingAreGivenPerNode() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The node is registered only while the lambda runs; checked exceptions are wrapped so
        // they leave the lambda as unchecked ones.
        TopologyJobsTest.withNode(NODE, NODE_JSON, () -> {
            try {
                JSONArray names = admin.get("/monitor/eye/appNames").json().getJSONArray("data");
                // Requires the test app to appear and to come before "monitor" in the returned
                // order.
                assertTrue(names.indexOf(APP) >= 0 && names.indexOf(APP) < names.indexOf("monitor"));

                JSONArray nodes = admin.post("/monitor/eye/nodeExceptionInfo", "{\"appName\":\"" + APP + "\"," + time + "}").json().getJSONArray("data");
                assertEquals(1, nodes.size());
                assertEquals(APP + "-1", nodes.getJSONObject(0).getString("instanceId"));
                assertEquals(2, nodes.getJSONObject(0).getIntValue("count"));

                JSONObject details = admin.post("/monitor/eye/exceptionDatails", "{\"instanceId\":\"" + APP + "-1\",\"from\":0,\"size\":10," + time + "}")
                        .json().getJSONObject("data");
                assertEquals(2, details.getIntValue("total"));
                assertEquals("failure 0", details.getJSONArray("list").getJSONObject(0).getString("message"));
                assertEquals("java.lang.IllegalStateException", details.getJSONArray("list").getJSONObject(0).getString("exceptionClass"));
                // Without an instanceId the details request is refused with code -1.
                assertEquals(-1, admin.post("/monitor/eye/exceptionDatails", "{" + time + "}").json().getIntValue("code"));

                JSONArray load = admin.get("/monitor/eye/loadBalanceReporter?appName=" + APP).json().getJSONArray("data");
                assertEquals(1, load.size());
                assertEquals(40, load.getJSONObject(0).getIntValue("level"));
                assertEquals("Busy", load.getJSONObject(0).getString("label"));

                // Forwarding to this server's own port with path "appNames" nests the forwarded
                // reply under "data", so the app list sits at data.data.
                JSONObject forwarded = admin.post("/monitor/eye/loadForward", "{\"ip\":\"127.0.0.1\",\"monitorPort\":\""
                        + System.getProperty("EYE_HTTP_PORT") + "\",\"path\":\"appNames\"}").json();
                assertTrue(forwarded.getJSONObject("data").getJSONArray("data").contains(APP), forwarded.toJSONString());
                assertEquals(-1, admin.post("/monitor/eye/loadForward", "{\"ip\":\"10.255.0.1\",\"monitorPort\":\"1\",\"path\":\"appNames\"}")
                        .json().getIntValue("code"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Polls the indicator list up to 50 times, 100 ms apart, until at least five indicators are
     * present. It then returns the one for the metric, or null when none matches.
     */
    private static JSONObject indicator(EyeClient admin, String metric) throws Exception {
        JSONArray indicators = new JSONArray();
        for (int i = 0; i < 50 && indicators.size() < 5; i++) {
            indicators = admin.get("/monitor/eye/indicatorConfig").json().getJSONArray("data");
            Thread.sleep(100);
        }
        return find(indicators, metric);
    }

    private static JSONObject find(JSONArray indicators, String metric) {
        return (JSONObject) indicators.stream().filter(o -> metric.equals(((JSONObject) o).getString("metric"))).findFirst().orElse(null);
    }

    @Test
    void aCheckComparesTheIndicatorsWithTheirThresholdsAndIsKept() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject cpu = indicator(admin, "kd.metrics.cpu.avgLoad");
        assertEquals(80, cpu.getIntValue("threshold"), "seeded at start");
        String check = "/monitor/eye/appHealthCheck?appName=" + APP + "&instanceId=" + APP + "-1";
        JSONObject unhealthy = admin.get(check).json().getJSONObject("data");
        assertEquals("unhealthy", unhealthy.getString("status"));
        JSONObject avgLoad = find(unhealthy.getJSONArray("indicators"), "kd.metrics.cpu.avgLoad");
        assertEquals(90, avgLoad.getIntValue("value"));
        assertEquals(false, avgLoad.getBoolean("pass"));
        try {
            // requestType 2 saves; raising the CPU threshold to 95 puts the seeded 90 under it, so
            // the next check is healthy.
            JSONArray saved = admin.post("/monitor/eye/indicatorConfig", "{\"requestType\":2,\"indicators\":[{\"metric\":\"kd.metrics.cpu.avgLoad\","
                    + "\"threshold\":95,\"enable\":true}]}").json().getJSONArray("data");
            assertEquals(95, find(saved, "kd.metrics.cpu.avgLoad").getIntValue("threshold"));
            assertEquals("healthy", admin.post("/monitor/eye/appHealthCheck", "{\"appName\":\"" + APP + "\",\"instanceId\":\"" + APP + "-1\"}")
                    .json().getJSONObject("data").getString("status"));
            // The stored results for the app hold one entry per instance, and it is the healthy
            // check just made.
            JSONArray latest = admin.get("/monitor/eye/appHealthQuery?appName=" + APP).json().getJSONArray("data");
            assertEquals(1, latest.size());
            assertEquals("healthy", latest.getJSONObject(0).getString("status"));
            assertEquals(-1, admin.post("/monitor/eye/indicatorConfig", "{\"requestType\":2,\"indicators\":[{\"metric\":\"no.such\",\"threshold\":1}]}")
                    .json().getIntValue("code"));
        } finally {
            // Writes back the indicator exactly as first read, restoring the threshold of 80 even
            // when an assertion failed.
            admin.post("/monitor/eye/indicatorConfig", "{\"requestType\":2,\"indicators\":[" + cpu.toJSONString() + "]}");
        }
    }
}
