/*
 * Exercises the flame-graph routes through the admin client, and runs FlameGraphWork directly
 * against FlameGraphsCache. The config test saves a store-days value and reads it back. It then
 * sends out-of-range and malformed bodies and checks that the stored value is unchanged. The
 * profiling test starts one cpu sampling run, checks that a second run started meanwhile ends in
 * ERROR, and once the first is OK fetches its HTML through both view and download. execute returns
 * an id immediately, so progress is followed with waitForStatus.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.Status;
import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.eye.api.flamegraphs.task.FlameGraphWork;

/**
 * The flame graph settings, profiling this node into a flame graph, and the clean-up of old graphs.
 */
class FlameGraphJobsTest {
    /**
     * Route prefixes for the settings and for the graph operations.
     */
    private static final String CONFIG = "/monitor/goldeye/flame/config/";
    private static final String GRAPH = "/monitor/goldeye/flame/graph/";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    @Test
    void flameConfigIsReadSavedAndOutOfRangeValuesRefused() throws Exception {
        EyeClient admin = EyeClient.admin();
        // 7 plus nanoTime modulo 8; for example, a remainder of 5 gives "12". The value varies
        // between runs, so reading it back proves the save took effect.
        String days = String.valueOf(7 + (int) (System.nanoTime() % 8));
        JSONObject saved = admin.post(CONFIG + "saveConfig", "{\"maxStoreDays\":\"" + days + "\",\"maxSampleTimeSeconds\":\"120\"}").json();
        assertEquals(0, saved.getIntValue("code"));
        JSONObject read = admin.get(CONFIG + "getConfig").json().getJSONObject("data").getJSONObject("flameConfigVO");
        assertEquals(days, read.getString("maxStoreDays"));
        assertEquals("120", read.getString("maxSampleTimeSeconds"));
        assertNotNull(read.getLong("id"));

        // 6 days is below the 7 accepted above, and 29 seconds is refused as well. Each refusal
        // must carry its own message.
        JSONObject days6 = admin.post(CONFIG + "saveConfig", "{\"maxStoreDays\":\"6\",\"maxSampleTimeSeconds\":\"120\"}").json();
        JSONObject seconds29 = admin.post(CONFIG + "saveConfig", "{\"maxStoreDays\":\"7\",\"maxSampleTimeSeconds\":\"29\"}").json();
        assertEquals(-1, days6.getIntValue("code"));
        assertEquals(-1, seconds29.getIntValue("code"));
        assertTrue(!days6.getString("msg").equals(seconds29.getString("msg")), "each range has its own message");
        // A body that is not JSON is refused with a message starting "flameConfig exception".
        JSONObject broken = admin.post(CONFIG + "saveConfig", "{broken").json();
        assertEquals(-1, broken.getIntValue("code"));
        assertTrue(broken.getString("msg").startsWith("flameConfig exception"));
        // None of the refused saves changed the stored store-days value.
        assertEquals(days, admin.get(CONFIG + "getConfig").json().getJSONObject("data").getJSONObject("flameConfigVO").getString("maxStoreDays"));
    }

    @Test
    void cpuProfileIsPolledViewedAndDownloadedAndASecondOneRefused() throws Exception {
        EyeClient admin = EyeClient.admin();
        String id = admin.post(GRAPH + "execute", "{\"sampleTimeSeconds\":\"2\",\"event\":\"cpu\",\"threads\":true}")
                .json().getJSONObject("data").getString("id");
        // The first run is seen as RUNNING during its 2-second sample, and a second execute in
        // that time must end in ERROR.
        assertEquals("RUNNING", waitForStatus(admin, id, "RUNNING"));
        String second = admin.post(GRAPH + "execute", "{\"sampleTimeSeconds\":\"2\",\"event\":\"cpu\"}").json().getJSONObject("data").getString("id");
        assertEquals("ERROR", waitForStatus(admin, second, "ERROR"));
        assertEquals("OK", waitForStatus(admin, id, "OK"));

        EyeClient.Reply view = admin.get(GRAPH + "view?id=" + id);
        assertEquals(200, view.status);
        assertTrue(view.headers.get("content-type").startsWith("text/html"));
        assertTrue(view.body.contains("<html"));
        EyeClient.Reply download = admin.get(GRAPH + "download?id=" + id);
        // download serves the same HTML as view, but as an attachment.
        assertEquals(view.body, download.body);
        assertTrue(download.headers.get("content-disposition").startsWith("attachment"));

        // A sample time of 100000 seconds is refused.
        assertEquals(-1, admin.post(GRAPH + "execute", "{\"sampleTimeSeconds\":\"100000\",\"event\":\"cpu\"}").json().getIntValue("code"));
        // An id that climbs out of the graph directory is refused with -1.
        assertEquals(-1, admin.get(GRAPH + "view?id=../" + id).json().getIntValue("code"));
    }

    /**
     * Polls the status route every 100 ms, at most 100 times (about 10 s), until the wanted status
     * appears. It returns the last status seen, which may differ, so the caller's assert shows
     * what was reached.
     */
    private static String waitForStatus(EyeClient client, String id, String status) throws Exception {
        String now = null;
        for (int i = 0; i < 100 && !status.equals(now); i++) {
            Thread.sleep(100);
            now = client.get(GRAPH + "status?id=" + id).json().getJSONObject("data").getString("status");
        }
        return now;
    }

    @Test
    void flameGraphWorkRemovesGraphsOlderThanTheStoreDays() throws Exception {
        // Two unique keys: the old graph also gets a cached OK message, while the fresh one gets
        // only a file.
        String old = EyeClient.unique("FlameGraphs-old-");
        String fresh = EyeClient.unique("FlameGraphs-fresh-");
        FlameGraphsCache.cacheMsg(old, new FlameGraphsMsg(Status.OK, "OK"));
        String oldFile = FlameGraphsCache.cacheInputStream(old, new ByteArrayInputStream("<html></html>".getBytes()));
        FlameGraphsCache.cacheInputStream(fresh, new ByteArrayInputStream("<html></html>".getBytes()));
        // The graph file sits under java.io.tmpdir/FlameGraphs, under the name that
        // cacheInputStream returned.
        File file = new File(new File(System.getProperty("java.io.tmpdir"), "FlameGraphs"), oldFile);
        // Back-dates only the old graph by 15 days; the fresh one keeps the current time.
        assertTrue(file.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(15)));

        // The clean-up runs synchronously here, so its effect can be checked straight after.
        new FlameGraphWork().run();

        assertNull(FlameGraphsCache.getInputStream(old));
        try (InputStream in = FlameGraphsCache.getInputStream(fresh)) {
            assertNotNull(in);
        }
    }
}
