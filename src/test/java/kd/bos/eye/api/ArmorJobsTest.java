/*
 * Checks the armor endpoints against link-data documents written straight into dated indices, an
 * hour back so no live traffic falls into the window. The link-data, API-call and call-detail
 * routes must sum and average those documents over a two-minute window. A restricted user may
 * reach only the link route. API descriptions are saved and read back. The flow and degrade rules
 * are written with the breaker switched on, then checked with it off. The breaker property is
 * restored in finally.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.config.service.EyeConfigService;

/**
 * Armor link data, API calls and API descriptions on armor documents the test writes, and the
 * armor flow and degrade rules behind the breaker switch.
 */
class ArmorJobsTest {
    private static final String APP = EyeClient.unique("armor");
    private static String window;

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        long hourAgo = System.currentTimeMillis() - 3_600_000L;
        // Truncates to the start of a minute, so 10:37:42.500 becomes 10:37:00.000 and the seeded
        // offsets land in known minutes.
        long minute = hourAgo - hourAgo % 60_000;
        // Each row is {offset ms, totalQps, totalRt}: two reports in the first minute (30/600 and
        // 10/400) and one in the next (20/200).
        int[][] reports = {{0, 30, 600}, {20_000, 10, 400}, {60_000, 20, 200}};
        for (int[] report : reports) {
            JSONObject doc = new JSONObject();
            doc.put("timestamp", minute + report[0]);
            doc.put("appName", APP);
            doc.put("instanceId", APP + "-1");
            doc.put("ip", "10.1.0.1");
            doc.put("totalQps", report[1]);
            doc.put("totalRt", report[2]);
            // Each document goes to the index for its own date, so a window that crosses midnight
            // still finds all three.
            DashboardJobsTest.index(System.getProperty("clusterName") + "-armorlinkdata-"
                    + new SimpleDateFormat("yyyy-MM-dd").format(new Date(minute + report[0])), doc);
        }
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A two-minute window from the truncated minute covers all three documents and no others
        // for this app.
        window = "startTime=" + utc.format(new Date(minute)) + "&endTime=" + utc.format(new Date(minute + 120_000)) + "&appName=" + APP;
    }

    @Test
    void linkDataAndApiCallsAreReadFromTheArmorDocuments() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject link = admin.get("/monitor/eye/armor/getApiLinkData?" + window).json().getJSONObject("data");
        // Total QPS is 30+10+20 = 60 and average RT is (600+400+200)/60 = 20. The throughput chart
        // has one x point per minute, two in all.
        assertEquals("60", link.getJSONObject("kd.armor.total.qps").getString("text"));
        assertEquals("20", link.getJSONObject("kd.armor.average.rt.val").getString("text"));
        assertEquals(2, link.getJSONObject("kd.armor.throughput").getJSONArray("xData").size());

        JSONObject calls = admin.get("/monitor/eye/apiCall?" + window).json().getJSONObject("data");
        assertEquals(60, calls.getIntValue("totalRequest"));
        assertEquals(1200, calls.getIntValue("totalRt"));
        assertEquals(20, calls.getIntValue("avgRt"));
        // 60 requests over the 120 s window gives a QPS of 0.5.
        assertEquals(0.5, calls.getDoubleValue("qps"));
        // No document has this ip, so the filtered total is 0.
        assertEquals(0, admin.get("/monitor/eye/apiCall?" + window + "&ip=10.1.0.9").json().getJSONObject("data").getIntValue("totalRequest"));

        JSONObject detail = admin.get("/monitor/eye/apiCallDetail?" + window).json().getJSONObject("data");
        JSONArray throughput = detail.getJSONArray("throughput");
        // Per minute, throughput is 30+10 = 40 and then 20.
        assertEquals(40, throughput.getJSONObject(0).getIntValue("value"));
        assertEquals(20, throughput.getJSONObject(1).getIntValue("value"));
        assertEquals(2, detail.getJSONArray("avgRt").size());

        // Without startTime and endTime the call is refused, and the message names the missing
        // startTime.
        JSONObject noWindow = admin.get("/monitor/eye/apiCall?appName=" + APP).json();
        assertEquals(-1, noWindow.getIntValue("code"));
        assertTrue(noWindow.getString("msg").contains("startTime"));

        String name = EyeClient.unique("apilink-");
        // This user holds only the apiLink permission, so link data answers with code 0 while
        // apiCall answers HTTP 401.
        EyeClient linkOnly = EyeClient.newUser(name, "Pass-" + name, "microService", "microService-armor-apiLink");
        assertEquals(0, linkOnly.get("/monitor/eye/armor/getApiLinkData?" + window).json().getIntValue("code"));
        assertEquals(401, linkOnly.get("/monitor/eye/apiCall?" + window).status);
    }

    @Test
    void apiDescriptionsAreSavedAndRead() throws Exception {
        EyeClient admin = EyeClient.admin();
        String api = EyeClient.unique("bos_user.save");
        // Saving twice for the same api leaves a single entry holding the second description.
        admin.post("/monitor/eye/apiAction", "{\"requestType\":2,\"api\":\"" + api + "\",\"description\":\"first\"}");
        JSONObject saved = admin.post("/monitor/eye/apiAction", "{\"requestType\":2,\"api\":\"" + api + "\",\"description\":\"save a user\"}").json();
        assertEquals("save a user", saved.getJSONArray("data").getJSONObject(0).getString("description"));
        JSONArray read = admin.get("/monitor/eye/apiAction?api=" + api).json().getJSONArray("data");
        assertEquals(1, read.size());
        assertEquals(api, read.getJSONObject(0).getString("api"));
        assertTrue(admin.get("/monitor/eye/apiAction").body.contains(api));
        // A save without an api is refused with code -1.
        assertEquals(-1, admin.post("/monitor/eye/apiAction", "{\"requestType\":2}").json().getIntValue("code"));
    }

    /**
     * Switches the breaker through governConfig, then waits until the gov.breaker.enable system
     * property holds the new value.
     */
    private static void switchBreaker(EyeClient admin, String enable) throws Exception {
        admin.post("/monitor/eye/config/governConfig", "{\"requestType\":2,\"breakerEnable\":\"" + enable + "\"}");
        assertEquals(enable, ConfigJobsTest.waitForProperty("gov.breaker.enable", enable));
    }

    @Test
    void flowAndDegradeRulesAreKeptForEveryNodeWhileTheBreakerIsOn() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The property's value before the test, "false" when unset, is put back in finally.
        String before = System.getProperty("gov.breaker.enable", "false");
        String resource = EyeClient.unique("res");
        try {
            switchBreaker(admin, "true");
            JSONObject saved = admin.post("/monitor/eye/armor/flow",
                    "{\"requestType\":2,\"rules\":[{\"resource\":\"" + resource + "\",\"count\":5}]}").json().getJSONObject("data");
            assertEquals(5, saved.getJSONArray("rules").getJSONObject(0).getIntValue("count"));
            assertEquals(resource, admin.get("/monitor/eye/armor/flow").json().getJSONObject("data")
                    .getJSONArray("rules").getJSONObject(0).getString("resource"));
            // Flow rules are stored in the "armorFlowRule" config service under the key "rules".
            assertTrue(new EyeConfigService("armorFlowRule").getAllConfig().get("rules").contains(resource));
            assertEquals(-1, admin.post("/monitor/eye/armor/flow", "{\"requestType\":2,\"rules\":\"none\"}").json().getIntValue("code"));

            // a list saved by another node is followed
            new EyeConfigService("armorDegradeRule").saveConfig("rules", "[{\"resource\":\"" + resource + "\",\"grade\":2}]");
            // The rules were written straight to the config service, so the degrade endpoint is
            // polled up to 50 times, 100 ms apart, until it shows them.
            String degrade = "";
            for (int i = 0; i < 50 && !degrade.contains(resource); i++) {
                Thread.sleep(100);
                degrade = admin.post("/monitor/eye/armor/degrade", "{\"requestType\":1}").body;
            }
            assertTrue(degrade.contains(resource), degrade);

            switchBreaker(admin, "false");
            // With the breaker off, the save still answers code 0 and reports the switch key and
            // its value. The stored rules keep the resource even though an empty list was sent.
            JSONObject off = admin.post("/monitor/eye/armor/degrade", "{\"requestType\":2,\"rules\":[]}").json();
            assertEquals(0, off.getIntValue("code"));
            assertEquals("false", off.getJSONObject("data").getString("enable"));
            assertEquals("gov.breaker.enable", off.getJSONObject("data").getString("key"));
            assertTrue(new EyeConfigService("armorDegradeRule").getAllConfig().get("rules").contains(resource));
        } finally {
            switchBreaker(admin, before);
        }
    }
}
