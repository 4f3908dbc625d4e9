/*
 * Checks the cluster-level endpoints on the running server. Health checks must cover the
 * configured databases and ZooKeeper, and the heartbeat must give this node's instance id.
 * File-server probing uses one local HTTP server and one closed port, both passed through the
 * "fileserver" system property. The registry catalog is checked, and governance events written
 * straight to Elasticsearch are queried by type and time. Each test stands alone; the file-server
 * test restores the property and stops its server in finally.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Collections;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * Health checks, the heartbeat, file servers, the service registry and governance events.
 */
class ClusterJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    @Test
    void healthCheckCoversTheDatabasesAndZooKeeper() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject data = admin.get("/monitor/healthcheck/v1").json().getJSONObject("data");
        JSONArray results = data.getJSONArray("results");
        assertTrue(results.stream().anyMatch(r -> "PostgreSQL".equals(((JSONObject) r).getString("type"))));
        assertTrue(results.stream().anyMatch(r -> "MySQL".equals(((JSONObject) r).getString("type"))));
        assertTrue(results.stream().anyMatch(r -> "ZOOKEEPER".equals(((JSONObject) r).getString("type"))));
        assertTrue(data.getIntValue("level") < 3, data.toJSONString());
        assertEquals("monitor-1", admin.get("/monitor/goldeye/heartbeat").json().getJSONObject("data").getString("instanceId"));
    }

    @Test
    void fileServersAreProbed() throws Exception {
        // Port 0 takes a free port; the handler answers 200 with no body (length -1), which is
        // enough for "up".
        HttpServer fileServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fileServer.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        fileServer.start();
        int closedPort;
        // The port is only reserved long enough to learn its number; once the socket closes
        // nothing listens there, so that server should be reported down.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String up = "http://127.0.0.1:" + fileServer.getAddress().getPort() + "/fileserver/";
        String down = "http://127.0.0.1:" + closedPort + "/fileserver/";
        // The two URLs are given comma-separated, and the states come back in the same order: up
        // first, then down.
        System.setProperty("fileserver", up + "," + down);
        try {
            EyeClient admin = EyeClient.admin();
            JSONArray states = admin.get("/monitor/eye/fileServerManager/server").json().getJSONArray("data");
            assertEquals(true, states.getJSONObject(0).getBoolean("up"));
            assertEquals(false, states.getJSONObject(1).getBoolean("up"));
            String script = admin.get("/monitor/eye/fileServerManager/server/downloadScript").body;
            // The download script must carry each configured URL in single quotes.
            assertTrue(script.contains("'" + up + "'") && script.contains("'" + down + "'"));
        } finally {
            System.clearProperty("fileserver");
            fileServer.stop(0);
        }
    }

    @Test
    void theServiceRegistryListsThisNode() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The first catalog entry is this server's own "monitor" app, with at least one instance.
        JSONObject catalog = admin.get("/monitor/eye/getAllCatalog").json().getJSONArray("data").getJSONObject(0);
        assertEquals("monitor", catalog.getString("appName"));
        assertTrue(catalog.getIntValue("instances") >= 1);
        JSONObject instance = admin.get("/monitor/eye/getServiceInfo?appName=monitor").json().getJSONArray("data").getJSONObject(0);
        assertEquals("monitor-1", instance.getString("instanceId"));
        assertEquals(0, admin.get("/monitor/eye/getServiceInfo?appName=none").json().getJSONArray("data").size());
    }

    @Test
    void governanceEventsAreQueriedByTimeAndType() throws Exception {
        String type = EyeClient.unique("TestEvent");
        long now = System.currentTimeMillis();
        // Writes to Elasticsearch directly with refresh=true, so both events can be searched as
        // soon as the request returns.
        try (RestClient es = RestClient.builder(new HttpHost("127.0.0.1", Integer.getInteger("es.http.port"))).build()) {
            // One event a second ago and one two hours ago, so a time window can tell them apart.
            for (long at : new long[]{now - 1000, now - 7200_000L}) {
                Request index = new Request("POST", "/monitor_event_data/_doc?refresh=true");
                index.setEntity(new NStringEntity("{\"eventType\":\"" + type + "\",\"description\":\"at " + at + "\",\"timestamp\":" + at + "}",
                        ContentType.APPLICATION_JSON));
                es.performRequest(index);
            }
        }
        EyeClient admin = EyeClient.admin();
        // The last minute holds only the recent event, so the total is 1 and its description names
        // that time.
        JSONObject events = admin.get("/monitor/eye/eventdata/query?eventType=" + type + "&startTime=" + (now - 60_000) + "&endTime=" + now)
                .json().getJSONObject("data");
        assertEquals(1, events.getIntValue("total"));
        assertEquals("at " + (now - 1000), events.getJSONArray("list").getJSONObject(0).getString("description"));
        // Without an endTime and with a start about 2.8 h back (10,000,000 ms), both events are
        // found.
        assertEquals(2, admin.get("/monitor/eye/eventdata?eventType=" + type + "&startTime=" + (now - 10_000_000L)).json()
                .getJSONObject("data").getIntValue("total"));
        // An end before the start is refused with code -1.
        assertEquals(-1, admin.get("/monitor/eye/eventdata?startTime=" + now + "&endTime=" + (now - 1)).json().getIntValue("code"));
    }
}
