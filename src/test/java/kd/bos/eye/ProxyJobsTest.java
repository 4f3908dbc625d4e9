/*
 * Starts a second EyeHttpServer on a free port in this JVM with the eye handlers plus an echo
 * route, and registers two node entries in ClusterInstances for the proxy routes to target. The
 * echo reply packs method, raw query, body and proxy header into one string, so a single equality
 * check shows exactly what the proxy forwarded. The tests cover every proxy route form, the
 * host-address variant, refusal of unregistered nodes and anonymous callers, and the
 * Jolokia-backed JMX proxy. The shared fields are set in start and the server is stopped after all
 * tests.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.httpserver.EyeHttpServer;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.util.JSONUtils;

/**
 * The proxies to other eye nodes: a second node on another port of this JVM, registered in the
 * node registry, answers an echo route that shows what reached it.
 */
class ProxyJobsTest {
    private static EyeHttpServer second;
    private static String node;

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        int port;
        // Binding port 0 lets the OS pick a free port; the socket is closed at once so the second
        // server can bind it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        second = new EyeHttpServer(port);
        EyeInstaller.install(second);
        // Status 201 differs from the usual 200, which proves the proxy passes the node's status
        // through.
        second.addHandler("/monitor/eye/test-echo", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                body.write(b);
            }
            // Format is "METHOD query body header"; a GET with no body therefore has two spaces
            // between query and header.
            byte[] reply = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " " + body
                    + " " + exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        second.start();
        // node must be set before register, which reads its port.
        node = "127.0.0.1:" + port;
        // Reachable at both its own address and its host address, which are the same.
        register("proxy-test-2", "127.0.0.1", String.valueOf(port), "127.0.0.1");
        // a node reachable only at its host address
        register("proxy-test-3", "127.0.0.9", "9", "localhost");
    }

    private static void register(String instanceId, String ip, String port, String hostIp) throws Exception {
        EyeNodeInfo info = new EyeNodeInfo();
        info.setClusterName(System.getProperty("clusterName"));
        info.setAppName("proxytest");
        info.setInstanceId(instanceId);
        info.setIp(ip);
        info.setMonitorPort(port);
        info.setHostIp(hostIp);
        // Every entry's host monitor port is the second server's port, taken from node after the
        // colon.
        info.setHostMonitorPort(node.substring(node.indexOf(':') + 1));
        // The registry key has the form instanceId(ip:port).
        ClusterInstances.register(instanceId + "(" + ip + ":" + port + ")", JSONUtils.toString(info), false);
    }

    @AfterAll
    static void stop() {
        second.stop();
    }

    @Test
    void proxiesForwardToRegisteredNodesOnly() throws Exception {
        EyeClient admin = EyeClient.admin();
        String query = "?proxynode=" + node + "&a=1&proxypath=/monitor/eye/test-echo";
        // All three query-parameter proxy routes must forward identically: method, the a=1
        // parameter, the body and the proxy header.
        for (String route : new String[]{"/monitor/eye/proxy", "/monitor/eye/proxy0", "/monitor/eye/proxy1"}) {
            EyeClient.Reply reply = admin.post(route + query, "{\"x\":1}");
            assertEquals(201, reply.status, reply.body);
            assertEquals("text/plain; charset=UTF-8", reply.headers.get("content-type"));
            assertEquals("POST a=1 {\"x\":1} " + EyeProxyHandler.PROXY_HEADER_VALUE, reply.body);
        }
        // The proxy2 form carries node and target path in the URL. The query stays raw (still
        // %20-encoded), and the empty body leaves two spaces.
        assertEquals("GET b=2%20  " + EyeProxyHandler.PROXY_HEADER_VALUE,
                admin.get("/monitor/eye/proxy2/abc/" + node + "/monitor/eye/test-echo?b=2%20").body);
        // the caller's session reaches the node with the call
        assertEquals(System.getProperty("monitor.user"), admin.get("/monitor/eye/proxy?proxynode=" + node
                + "&proxypath=/monitor/eye/user/info").json().getJSONObject("data").getString("user"));

        // proxy1 reaches a node at its host address, proxy at its own
        String hostOnly = "?proxynode=127.0.0.9:9&proxypath=/monitor/eye/test-echo";
        assertEquals(201, admin.get("/monitor/eye/proxy1" + hostOnly).status);
        assertTrue(admin.get("/monitor/eye/proxy" + hostOnly).json().getString("msg").contains("refused"));

        JSONObject refused = admin.get("/monitor/eye/proxy?proxynode=127.0.0.2:" + node.substring(10) + "&proxypath=/monitor/eye/test-echo").json();
        assertEquals(-1, refused.getIntValue("code"));
        assertTrue(refused.getString("msg").contains("127.0.0.2:"));
        assertEquals(-1, admin.get("/monitor/eye/proxy2/abc/127.0.0.1:1/monitor/eye/test-echo").json().getIntValue("code"));
        // A client with no session gets 401 before any forwarding.
        assertEquals(401, new EyeClient().get("/monitor/eye/proxy" + query).status);
    }

    @Test
    void jmxProxyReadsTheOtherNodesJolokia() throws Exception {
        // Sends a Jolokia read request. Because the other node runs in this JVM, its Runtime
        // SpecVersion must equal this JVM's java.specification.version.
        EyeClient.Reply reply = EyeClient.admin().send("POST", "/monitor/eye/jmxProxy?proxynode=" + node,
                "{\"type\":\"read\",\"mbean\":\"java.lang:type=Runtime\",\"attribute\":\"SpecVersion\"}",
                Collections.singletonMap("Content-Type", "application/json"));
        assertEquals(200, reply.status);
        assertEquals(System.getProperty("java.specification.version"), reply.json().getString("value"));
    }
}
