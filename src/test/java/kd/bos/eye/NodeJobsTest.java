/*
 * Checks the node-level endpoints of the started program. These cover publishing this node at
 * start-up, the home node list, the JVM version, filtered system properties, the JMX endpoint and
 * the serving or redirecting of page resources. Each test uses either the admin client, a user
 * given only the permissions it needs, or an anonymous client.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.framework.instance.ClusterInstances;

/**
 * Start-up, the node list, the JVM and system properties, JMX over HTTP and the page route.
 */
class NodeJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    @Test
    void startUpPublishesThisNodeWhichHomeLists() throws Exception {
        // The node is published under "monitor-1(ip:port)", using the port from EYE_HTTP_PORT.
        assertTrue(ClusterInstances.getAllOriginNodesString().containsKey("monitor-1(127.0.0.1:" + System.getProperty("EYE_HTTP_PORT") + ")"));
        JSONArray nodes = EyeClient.admin().get("/monitor/eye/home").json().getJSONArray("data");
        JSONObject node = nodes.getJSONObject(0);
        assertEquals("monitor-1", node.getString("instanceId"));
        assertEquals("127.0.0.1", node.getString("ip"));
        assertEquals(System.getProperty("EYE_HTTP_PORT"), node.getString("monitorPort"));
    }

    @Test
    void envJvmGivesTheJavaMajorVersion() throws Exception {
        String version = System.getProperty("java.specification.version");
        // Both version forms reduce to the major number. For example, "1.8" gives 8 and "17" gives
        // 17.
        int major = Integer.parseInt(version.startsWith("1.") ? version.substring(2) : version);
        assertEquals(major, EyeClient.admin().get("/monitor/eye/env/jvm").json().getJSONObject("data").getIntValue("v"));
    }

    @Test
    void systemPropertiesAreFilteredAndSecretsHidden() throws Exception {
        // The admin gets code -1 here, while a user granted "appList" and
        // "appList-systemAttributes" gets data.
        assertEquals(-1, EyeClient.admin().get("/monitor/goldeye/systemproperties").json().getIntValue("code"));

        String name = EyeClient.unique("props-");
        EyeClient user = EyeClient.newUser(name, "Pass-" + name, "appList", "appList-systemAttributes");
        JSONArray filtered = user.get("/monitor/goldeye/systemproperties?filter=EYE-LOC").json().getJSONArray("data");
        assertTrue(filtered.stream().anyMatch(p -> "clusterName".equals(((JSONObject) p).getString("key"))));
        // The filter matches without regard to case. "EYE-LOC" finds clusterName "eye-local", and
        // every entry returned contains the text.
        assertTrue(filtered.stream().allMatch(p -> ((JSONObject) p).toJSONString().toLowerCase().contains("eye-loc")));

        JSONArray wanted = user.get("/monitor/goldeye/systemproperties?properties=appName;monitor.password").json().getJSONArray("data");
        // The property names are separated by ';'. Only appName comes back, and monitor.password
        // is left out.
        assertEquals(1, wanted.size());
        assertEquals("monitor", wanted.getJSONObject(0).getString("value"));
    }

    @Test
    void jmxIsReadableOverJolokia() throws Exception {
        // The client is anonymous, so this shows the JMX endpoint answers without login.
        EyeClient client = new EyeClient();
        JSONObject read = client.post("/monitor/goldeye/jmxapi/",
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"SpecVersion\"}").json();
        assertEquals(200, read.getIntValue("status"));
        assertEquals(System.getProperty("java.specification.version"), read.getString("value"));
        JSONObject exec = client.post("/monitor/goldeye/jmxapi/",
                "{\"type\":\"exec\",\"mbean\":\"java.lang:type=Memory\",\"operation\":\"gc\"}").json();
        // Running the gc operation is refused. The 403 appears in the JSON "status" field, not in
        // the HTTP status.
        assertEquals(403, exec.getIntValue("status"));
    }

    @Test
    void pagesAreServedAndOtherResourcesRedirected() throws Exception {
        EyeClient client = new EyeClient();
        EyeClient.Reply index = client.get("/monitor/eye/");
        assertEquals(200, index.status);
        assertTrue(index.body.contains("<title>bos-eye</title>"));
        // Only existing pages are served: a missing .html gets 404.
        assertEquals(404, client.get("/monitor/eye/missing.html").status);
        System.setProperty("monitor.webapp.path", "/webapp/monitor-ui");
        try {
            EyeClient.Reply script = client.get("/monitor/eye/js/app.js");
            assertEquals(301, script.status);
            // With monitor.webapp.path set, any other resource is redirected, keeping its path
            // under that configured path.
            assertEquals("http://127.0.0.1:28090/webapp/monitor-ui/js/app.js", script.headers.get("location"));
        } finally {
            System.clearProperty("monitor.webapp.path");
        }
    }
}
