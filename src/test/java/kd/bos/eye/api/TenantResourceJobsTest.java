/*
 * Runs the multitenant monitoring endpoints of a started console through an admin EyeClient. The
 * first test saves per-account and default weights and the default queue size, then reads them
 * back through getConfig. The second indexes metric samples for one unique resource into
 * monitor_tenant_metrics, then checks the charts built from them, first per node and then per
 * tenant. All traffic goes over HTTP, and values saved by one call stay in the server for the
 * calls after it.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * The tenants' use of the shared resource queues and the weights by which they share them.
 */
class TenantResourceJobsTest {
    private static final String PATH = "/monitor/eye/multitenant/";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Writes here are POSTs of the body serialized to JSON under PATH, while reads use get
     * directly. The reply is parsed as a JSON object, whose code is 0 on success and -1 on
     * failure.
     */
    private static JSONObject call(EyeClient client, String route, Object body) throws Exception {
        return client.post(PATH + route, JSON.toJSONString(body)).json();
    }

    @Test
    void weightsAreReadAndSavedPerAccountAndByDefault() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONArray accounts = admin.get(PATH + "accounts").json().getJSONArray("data");
        // The metrics test expects the samples of account 1001 to be charted under this same
        // "Local account" name.
        assertEquals("Local account", accounts.getJSONObject(0).getString("accountName"));
        assertEquals("local", accounts.getJSONObject(0).getString("tenantId"));

        JSONObject manual = new JSONObject();
        manual.put("accountId", "1001");
        manual.put("weight", 4);
        assertEquals(0, call(admin, "saveManualConfig", manual).getIntValue("code"));
        // The weight is sent as the string "3" but read back as the int 3, so the endpoint accepts
        // numeric strings.
        assertEquals(0, call(admin, "saveDefaultConfig", Collections.singletonMap("weight", "3")).getIntValue("code"));
        assertEquals(0, call(admin, "saveDefaultQueue", Collections.singletonMap("queueSize", 20)).getIntValue("code"));
        JSONObject config = admin.get(PATH + "getConfig").json().getJSONObject("data");
        assertEquals(3, config.getIntValue("defaultWeight"));
        assertEquals(20, config.getIntValue("defaultQueueSize"));
        JSONObject account = config.getJSONArray("accounts").getJSONObject(0);
        assertEquals("1001", account.getString("accountId"));
        assertEquals(4, account.getIntValue("weight"));
        // manual marks an account whose weight was saved explicitly, not taken from the default.
        assertEquals(true, account.getBoolean("manual"));

        // Saving the manual config again without a weight makes the account fall back to the
        // default weight, so it reads 3, not the earlier 4.
        manual.remove("weight");
        assertEquals(0, call(admin, "saveManualConfig", manual).getIntValue("code"));
        assertEquals(3, admin.get(PATH + "getConfig").json().getJSONObject("data").getJSONArray("accounts").getJSONObject(0).getIntValue("weight"));

        assertEquals("The parameter accountId is missing", call(admin, "saveManualConfig", Collections.singletonMap("weight", 2)).getString("msg"));
        // A non-numeric queue size fails with -1, and the next line checks that the stored 20 is
        // left unchanged.
        assertEquals(-1, call(admin, "saveDefaultQueue", Collections.singletonMap("queueSize", "many")).getIntValue("code"));
        assertEquals(20, admin.get(PATH + "getConfig").json().getJSONObject("data").getIntValue("defaultQueueSize"));
    }

    @Test
    void samplesAreChartedPerNodeAndPerTenant() throws Exception {
        String resource = EyeClient.unique("queue");
        long now = System.currentTimeMillis();
        // Each row is account, ip, offset in ms, active, waiting, rejected. The stored timestamp
        // is now - 120000 + offset, so the last row lands about an hour earlier than the rest,
        // outside the default query window.
        Object[][] samples = {{"1001", "10.0.0.1", 0, 2, 1, 0}, {"2002", "10.0.0.1", 0, 5, 0, 1}, {"1001", "10.0.0.1", 30_000, 3, 0, 0},
                {"2002", "10.0.0.1", 60_000, 6, 0, 0}, {"1001", "10.0.0.2", 0, 7, 2, 0}, {"1001", "10.0.0.1", -3_600_000, 9, 9, 9}};
        for (Object[] s : samples) {
            DashboardJobsTest.index("monitor_tenant_metrics", JSON.parseObject(String.format("{\"timestamp\":%d,\"appName\":\"web\",\"ip\":\"%s\","
                    + "\"resourceName\":\"%s\",\"accountId\":\"%s\",\"active\":%d,\"waiting\":%d,\"rejected\":%d}",
                    now - 120_000 + (int) s[2], s[1], resource, s[0], s[3], s[4], s[5])));
        }
        EyeClient admin = EyeClient.admin();
        JSONObject query = new JSONObject();
        query.put("resourceName", resource);
        // The resource list is shared with other runs, so it is filtered down to this test's
        // unique name, which must appear exactly once.
        assertEquals(Collections.singletonList(resource), admin.post(PATH + "resources", "{}").json().getJSONArray("data").stream()
                .filter(resource::equals).collect(Collectors.toList()));

        JSONObject perNode = call(admin, "resourcesMetrics", query).getJSONObject("data");
        // Two nodes times three metrics (active, waiting, rejected) give six charts, keyed
        // ip-resource-metric.
        assertEquals(6, perNode.size());
        JSONObject active = perNode.getJSONObject("10.0.0.1-" + resource + "-active");
        assertEquals("web-10.0.0.1-" + resource + "-Active", active.getString("name"));
        assertEquals("[2,3,null]", active.getJSONObject("yAxis").getJSONArray("Local account").toJSONString());
        assertEquals("[5,null,6]", active.getJSONObject("yAxis").getJSONArray("2002").toJSONString());
        assertEquals("[1,null,0]", perNode.getJSONObject("10.0.0.1-" + resource + "-rejected").getJSONObject("yAxis").getJSONArray("2002").toJSONString());

        JSONObject perTenant = call(admin, "tenantMetrics", query).getJSONObject("data");
        // Per tenant the keys become tenant name-resource-metric: two tenants times three metrics
        // give six.
        assertEquals(6, perTenant.size());
        JSONObject waiting = perTenant.getJSONObject("Local account-" + resource + "-waiting");
        assertEquals("Local account-" + resource + "-Waiting", waiting.getString("name"));
        assertEquals(2, waiting.getJSONArray("legendData").size());
        assertEquals("[1,0]", waiting.getJSONObject("yAxis").getJSONArray("10.0.0.1").toJSONString());
        assertEquals("[2]", waiting.getJSONObject("yAxis").getJSONArray("10.0.0.2").toJSONString());

        query.put("startTime", now - 7_200_000);
        query.put("accountId", "1001");
        query.put("ip", "10.0.0.1");
        JSONObject older = call(admin, "resourcesMetrics", query).getJSONObject("data");
        assertEquals("[9,2,3]", older.getJSONObject("10.0.0.1-" + resource + "-active").getJSONObject("yAxis").getJSONArray("Local account").toJSONString());
    }
}
