/*
 * Checks the rate-limiter scene list and edit routes, and the AlgoX monitor page together with its
 * proxy to a Flink REST API. Scenes are seeded asynchronously at start-up, so the edit test polls
 * until both seeded scenes appear. It then edits one and finally restores its values. The Flink
 * API is played by a local HttpServer that echoes each request path, so the test can see what path
 * the proxy forwarded.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * The rate-limiter scenes (seeded at start-up) and the AlgoX (Flink) pages and proxy.
 */
class LimiterAlgoxJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Fetches the whole scene list on every call and returns the scene with the given scene_code,
     * or null if there is none.
     */
    private static JSONObject scene(EyeClient client, String code) throws Exception {
        JSONArray scenes = client.get("/monitor/eye/ratelimiter").json().getJSONArray("data");
        return scenes.stream().map(s -> (JSONObject) s).filter(s -> code.equals(s.getString("scene_code"))).findFirst().orElse(null);
    }

    @Test
    void seededScenesAreListedAndEdited() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject imported = null;
        // Polls up to 50 times, 100 ms apart, until both seeded scenes are listed.
        for (int i = 0; i < 50 && (imported == null || scene(admin, "report_query") == null); i++) {
            Thread.sleep(100);
            imported = scene(admin, "data_import");
        }
        assertNotNull(imported, "the YAML scene was seeded");
        assertEquals("报表查询", scene(admin, "report_query").getString("scene_name"));

        // The original concurrency is kept so that it can be written back at the end.
        String concurrency = imported.getString("concurrency");
        imported.put("concurrency", "7");
        JSONObject edited = admin.post("/monitor/eye/ratelimiter/edit", imported.toJSONString()).json();
        assertEquals(0, edited.getIntValue("code"), edited.toJSONString());
        assertEquals("7", scene(admin, "data_import").getString("concurrency"));
        // An accepted edit sets the system property limiter.scene.updateTime, possibly with a
        // delay, so the test polls for up to 5 s.
        for (int i = 0; i < 50 && System.getProperty("limiter.scene.updateTime") == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(System.getProperty("limiter.scene.updateTime"));

        // A lock_timeout of 10 is refused with a message naming that field. The edit after it
        // writes back 1200 and the original concurrency; its reply is not checked.
        imported.put("lock_timeout", "10");
        JSONObject refused = admin.post("/monitor/eye/ratelimiter/edit", imported.toJSONString()).json();
        assertEquals(-1, refused.getIntValue("code"));
        assertTrue(refused.getString("msg").contains("lock_timeout"));
        imported.put("lock_timeout", "1200");
        imported.put("concurrency", concurrency);
        admin.post("/monitor/eye/ratelimiter/edit", imported.toJSONString());
    }

    @Test
    void theFlinkPageAndRestCallsOfThisNodeAreServed() throws Exception {
        // Port 0 takes any free port. The handler replies with {"path": request URI}.
        HttpServer flink = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        flink.createContext("/", exchange -> {
            byte[] body = ("{\"path\":\"" + exchange.getRequestURI() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        flink.start();
        System.setProperty("algox.flink.rest.url", "http://127.0.0.1:" + flink.getAddress().getPort());
        try {
            EyeClient admin = EyeClient.admin();
            // This server's own host and port, taken from EYE_HTTP_PORT.
            String node = "127.0.0.1:" + System.getProperty("EYE_HTTP_PORT");
            String page = admin.get("/monitor/eye/algox/i.html?server=/monitor/eye/proxy2/abc/" + node + "/monitor/goldeye/algoxfp").body;
            assertTrue(page.contains("<title>AlgoX Monitor</title>"));
            // The page must embed the server parameter as a link relative to the page.
            assertTrue(page.contains("../proxy2/abc/" + node + "/monitor/goldeye/algoxfp"));

            // The algoxfp prefix is stripped, and the rest of the path, with its query, is
            // forwarded to the Flink URL.
            assertEquals("/jobs/overview?x=1", admin.get("/monitor/goldeye/algoxfp/jobs/overview?x=1").json().getString("path"));
            // the page's own link: through proxy2 to this node's host address
            assertEquals("/jobs?y=2", admin.get("/monitor/eye/proxy2/abc/" + node + "/monitor/goldeye/algoxfp/jobs?y=2").json().getString("path"));
            assertEquals(true, admin.get("/monitor/goldeye/algoXNodeCheck").json().getJSONObject("data").getBoolean("algox"));
        } finally {
            // Cleared in finally, so a failed assert does not leave the URL set for later tests.
            System.clearProperty("algox.flink.rest.url");
            flink.stop(0);
        }
        // With no Flink URL configured, the proxy route answers 404.
        assertEquals(404, EyeClient.admin().get("/monitor/goldeye/algoxfp/overview").status);
    }
}
