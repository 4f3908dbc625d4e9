/*
 * Starts Request threads that look like in-flight requests and reads them back through the thread
 * monitor, dump, proxy and page endpoints. Each thread's name encodes its start time and trace id,
 * and it holds a request context and timeout registration, plus an optional RPC span or PostgreSQL
 * query. The same threads are then stopped through threadTimeoutHandler and threadTimeoutService.
 * Each test uses unique names so the name filters only hit its own threads, waits on ready()
 * before querying, and interrupts its threads at the end. It also checks that unreachable
 * registered nodes are flagged and that the static formatting helpers behave.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import com.google.common.io.ByteStreams;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.eye.api.thread.NewThreadDumpHandler;
import kd.bos.eye.api.thread.NewThreadMonitorHandler;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.instance.Instance;
import kd.bos.trace.core.MemSpan;
import kd.bos.trace.tracer.TraceStatistics;
import kd.bos.trace.tracer.TracerImpl;
import kd.bos.zk.ZKFactory;

/**
 * The thread views, the thread-dump APIs and stopping requests, on requests the test runs on
 * threads of the started JVM.
 */
class ThreadJobsTest {
    /**
     * Local PostgreSQL database used for the SQL-cancel case, reached as postgres with an empty
     * password.
     */
    private static final String PG = "jdbc:postgresql://127.0.0.1:5432/test";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * A request in progress: a thread tagged with its start time and trace id, with a request
     * context, registered for termination, optionally in a remote call; it sleeps, or runs SQL.
     */
    static final class Request extends Thread {
        /**
         * Counted down only once registration is done and the thread is about to block, so ready()
         * callers see the full state.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final String traceId;
        final String type;
        final String remote;
        final String sql;
        /**
         * Volatile so the test thread reads the final value after join. It is "" while running,
         * then "done", "interrupted" or "cancelled".
         */
        volatile String outcome = "";

        Request(String name, String type, String traceId, long runningMs, String remote, String sql) {
            // The name embeds a start time of now minus runningMs, so the monitor reports a
            // duration of at least runningMs; 120_000 gives a duration of at least 120000.
            super(name + "/time:" + (System.currentTimeMillis() - runningMs) + "/traceId:" + traceId);
            this.type = type;
            this.traceId = traceId;
            this.remote = remote;
            this.sql = sql;
            // Daemon so threads still sleeping never hold the JVM open; starting in the
            // constructor means constructing a Request launches it.
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            // These fields are what the views report; the query string f=form1&ac=save shows up as
            // formId form1 and action save.
            RequestContext context = RequestContext.create();
            context.setTraceId(traceId);
            context.setClientUrl("http://127.0.0.1/ierp/form");
            context.setTenantId("tenant-t");
            context.setUserName("alice");
            context.setQueryString("f=form1&ac=save");
            // Registered under type and trace id, and unregistered in finally;
            // threadTimeoutService later finds the thread by this trace id.
            ThreadTimeoutManager.register(type, traceId);
            // A span exists only when a remote address is given. Its remoteUrl is "/" + address,
            // which the monitor rewrites to "/monitor-1(address)".
            MemSpan span = remote == null ? null : TracerImpl.start(new MemSpan("RPC", "DefaultFuture.get").tag("remoteUrl", "/" + remote));
            // Records one stat that started 50 ms ago and took 20 ms, typed BOSSchedule for
            // schedule threads and DB otherwise. The page therefore shows a last duration of 20ms
            // and a count of 1.
            TraceStatistics.record(getName().contains("BOSSchedule") ? "BOSSchedule" : "DB", System.currentTimeMillis() - 50, 20);
            // A null resource is allowed in try-with-resources and simply not closed; without SQL
            // the thread sleeps 60 s instead.
            try (Connection connection = sql == null ? null : DriverManager.getConnection(PG, "postgres", "")) {
                if (connection == null) {
                    started.countDown();
                    Thread.sleep(60_000);
                } else {
                    Statement statement = connection.createStatement();
                    // The statement is registered before the latch opens, so a stop sent after
                    // ready() can cancel it.
                    ThreadTimeoutManager.registerSql(statement);
                    started.countDown();
                    statement.execute(sql);
                }
                outcome = "done";
            } catch (InterruptedException e) {
                outcome = "interrupted";
            } catch (SQLException e) {
                outcome = "cancelled";
            } finally {
                // Cleanup runs on every exit path so a stopped request leaves no registration
                // behind.
                ThreadTimeoutManager.unregisterSql();
                ThreadTimeoutManager.unregister(type, traceId);
                if (span != null) {
                    TracerImpl.finish(span);
                }
            }
        }

        /**
         * Returns this so construction and waiting chain into one expression.
         */
        Request ready() throws InterruptedException {
            started.await();
            return this;
        }
    }

    private static JSONArray proxy(EyeClient client, String query) throws Exception {
        // Fixed to app monitor on loopback; the caller appends its filters.
        return client.get("/monitor/eye/newthreaddumpproxy?appname=monitor&ip=127.0.0.1&" + query).json().getJSONArray("threadDumpInfoList");
    }

    @Test
    void theDumpProxyFiltersByNameStateAndTraceId() throws Exception {
        String uid = EyeClient.unique("p");
        Request request = new Request("http-request-pool-" + uid, "http", uid + "-trace", 120_000, "127.0.0.1:21001", null).ready();
        EyeClient admin = EyeClient.admin();
        JSONArray threads = proxy(admin, "threadname=" + uid);
        assertEquals(1, threads.size());
        JSONObject thread = threads.getJSONObject(0);
        assertEquals("http-request-pool-" + uid, thread.getString("showThreadName"));
        assertEquals(uid + "-trace", thread.getString("traceId"));
        assertEquals("form1", thread.getString("formId"));
        assertEquals("save", thread.getString("action"));
        assertEquals("tenant-t", thread.getString("tenantId"));
        assertTrue(thread.getBoolean("supportTerminationSql"));
        assertTrue(thread.getLongValue("duration") >= 120_000);
        assertEquals("127.0.0.1:21001", thread.getString("remoteIPAndPort"));
        assertEquals("RPC.DefaultFuture.get", thread.getJSONArray("memSpanInfoList").getJSONObject(0).getString("executeMethod"));
        assertEquals("DB", thread.getJSONArray("threadTraceStatList").getJSONObject(0).getString("type"));

        // The thread is sleeping, so it matches TIMED_WAITING and not RUNNABLE.
        assertEquals(1, proxy(admin, "threadname=" + uid + "&threadState=TIMED_WAITING").size());
        assertEquals(0, proxy(admin, "threadname=" + uid + "&threadState=RUNNABLE").size());
        assertEquals(1, proxy(admin, "traceId=" + uid + "-trace").size());
        // A broad name filter is narrowed by the trace id, and the exclude filter drops the thread
        // again.
        assertEquals(1, proxy(admin, "threadname=http-request&containsThreadNameOrTranceId=" + uid + "-trace").size());
        assertEquals(0, proxy(admin, "threadname=" + uid + "&excludeThreadNameOrTranceId=" + uid + "-trace").size());
        assertEquals(0, proxy(admin, "threadname=" + uid + "&live=true").size());
        request.interrupt();
    }

    @Test
    void theMonitorSortsFollowsRemoteCallsAndOffersStop() throws Exception {
        String uid = EyeClient.unique("m");
        // A port from 21000 to 21999 keeps this run's RpcRequest thread name apart from others.
        String rpc = "127.0.0.1:" + (21000 + (int) (System.nanoTime() % 1000));
        String traceId = "T" + System.nanoTime();
        // Four threads share the trace id family. web has run 2 min with a remote call to rpc, old
        // about 34.7 days (3,000,000,000 ms), and served is the RpcRequest thread on the rpc
        // address. untimed's name carries an extra "/time:x" ahead of the real tag.
        Request web = new Request("http-request-pool-" + uid + "-a", "http", traceId, 120_000, rpc, null).ready();
        Request old = new Request("http-request-pool-" + uid + "-b", "http", traceId + "old", 3_000_000_000L, null, null).ready();
        Request served = new Request("RpcRequest-" + rpc + "-s", "RpcRequest", traceId, 100_000, null, null).ready();
        Request untimed = new Request("http-request-pool-" + uid + "-c/time:x", "http", traceId + "c", 0, null, null).ready();
        EyeClient user = EyeClient.newUser(uid, "Pass-" + uid, "threadAnalyse", "threadAnalyse-terminateRequest");
        // served's name lacks uid, so only the three http threads pass the name filter.
        JSONObject data = user.get("/monitor/eye/newThreadMonitor?live=false&threadname=" + uid).json().getJSONObject("data");
        JSONArray threads = data.getJSONArray("sortedThreadDumpInfoList");
        assertEquals(3, threads.size());
        // Longest-running first with numbered names: old is first and untimed is last.
        assertTrue(threads.getJSONObject(0).getString("showThreadName").startsWith("1.http-request-pool-" + uid + "-b"));
        assertTrue(threads.getJSONObject(2).getString("showThreadName").startsWith("3.http-request-pool-" + uid + "-c"));
        assertTrue(threads.getJSONObject(1).getString("showThreadName").contains("stopHttpRequest("));
        // The remote list ties web's thread id to the RpcRequest thread serving its call at the
        // rpc address.
        JSONObject remote = data.getJSONArray("remoteThreadList").getJSONObject(0);
        assertEquals(web.getId(), remote.getLongValue("threadId"));
        assertEquals(served.getName(), remote.getJSONArray("threadDumpInfoList").getJSONObject(0).getString("threadName"));
        String detail = threads.getJSONObject(1).getJSONArray("memSpanInfoList").getJSONObject(0).getJSONArray("details").getJSONObject(0).getString("value");
        assertEquals("/monitor-1(" + rpc + ")", detail);

        // The remote dump for the trace at rpc includes the serving thread.
        String fragment = user.get("/monitor/eye/newremotethreaddump?traceId=" + traceId + "&ipAndPort=" + rpc).body;
        assertTrue(fragment.contains("RpcRequest-" + rpc + "-s"));
        web.interrupt();
        old.interrupt();
        served.interrupt();
        untimed.interrupt();
    }

    @Test
    void aFailedNodeIsReportedToTheIpDropDown() throws Exception {
        // The ZooKeeper node that register writes, removed in finally so the fake node does not
        // outlive the test.
        String path = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/runtime/monitor/nodes/fake(127.0.0.3:1)";
        ClusterInstances.register("fake(127.0.0.3:1)", "{\"appName\":\"zz-fake\",\"ip\":\"127.0.0.3\",\"monitorPort\":\"1\",\"instanceId\":\"fake\"}", false);
        try {
            EyeClient admin = EyeClient.admin();
            // The failing node does not turn the monitor call into an error.
            assertEquals(0, admin.get("/monitor/eye/newThreadMonitor?appname=zz-fake").json().getIntValue("code"));
            EyeClient.Reply ips = admin.get("/monitor/eye/newThreadMonitor?ajaxAppName=zz-fake");
            assertEquals(202, ips.status);
            assertEquals("127.0.0.3", ips.json().getJSONArray("ips").getString(0));
            assertEquals("127.0.0.3", ips.json().getJSONArray("exceptionIps").getJSONObject(0).getString("ip"));
            assertTrue(admin.get("/monitor/eye/newthreaddump?appname=zz-fake").body.contains("<option style=\"color: red\" value=\"127.0.0.3\""));
            assertTrue(admin.get("/monitor/eye/threadmonitor").body.contains("<tr style=\"color: red\"><td>zz-fake</td>"));
        } finally {
            ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(path);
        }
    }

    @Test
    void thePagesShowTheRequest() throws Exception {
        String uid = EyeClient.unique("h");
        // 65_000 ms is shown as "1m 5s", and the remote address becomes a getRemote link.
        Request web = new Request("http-request-pool-" + uid, "http", uid, 65_000, "127.0.0.1:21002", null).ready();
        // The BOSSchedule name makes this thread's stat a BOSSchedule stat, which the page reports
        // as a task.
        Request job = new Request("job-BOSSchedule-" + uid, "schedule", uid + "s", 5_000, null, null).ready();
        EyeClient admin = EyeClient.admin();
        EyeClient.Reply page = admin.get("/monitor/eye/ShowThreadDumpInfo?appname=*&ip=*&key=" + uid);
        assertEquals(202, page.status);
        assertTrue(page.body.contains("http-request-pool-" + uid));
        assertTrue(page.body.contains("Instance IP: 127.0.0.1,&nbsp;&nbsp;Microservices: monitor"));
        assertTrue(page.body.contains("The last task duration: 20ms"));
        assertTrue(page.body.contains("Task execution count: 1"));

        String dump = admin.get("/monitor/eye/newthreaddump?threadname=" + uid).body;
        assertTrue(dump.contains("1. http-request-pool-" + uid + " [TIMED_WAITING]"));
        assertTrue(dump.contains("Already Running: 1m 5s"));
        assertTrue(dump.contains("FormId: form1"));
        assertTrue(dump.contains("getRemote('remote1','" + uid + "','127.0.0.1:21002')"));
        assertTrue(dump.contains("ip=127.0.0.1&amp;key=\" target=_blank>127.0.0.1:21002</a>"));
        assertTrue(admin.get("/monitor/eye/ShowThreadDumpInfo?key=" + uid).body.contains("Instance IP: 127.0.0.1"));
        // A comma list of keys still finds the request when one key matches nothing.
        assertTrue(admin.get("/monitor/eye/ShowThreadDumpInfo?appname=*&ip=*&key=" + uid + ",no%20such").body.contains("Instance IP: 127.0.0.1"));
        web.interrupt();
        job.interrupt();
    }

    @Test
    void theDumpApisGiveThisJvm() throws Exception {
        String uid = EyeClient.unique("d");
        Request request = new Request("worker-" + uid, "http", uid, 1_000, null, null).ready();
        EyeClient admin = EyeClient.admin();
        // Both routes, one with a trailing slash, return the same JSON dump.
        for (String path : new String[]{"/monitor/goldeye/threaddump", "/monitor/eye/threaddump/"}) {
            JSONObject reply = admin.get(path + "?threadname=" + uid).json();
            assertEquals(0, reply.getIntValue("code"));
            assertEquals(request.getName(), reply.getJSONObject("data").getJSONArray("threadDumpInfoList").getJSONObject(0).getString("threadName"));
        }
        String text = admin.get("/monitor/eye/printThreadDump").body;
        // Plain-text dump in the familiar jstack layout: quoted name, #id, daemon and priority,
        // then state and frames.
        assertTrue(text.contains("\"" + request.getName() + "\" #" + request.getId() + " daemon prio=5\n   java.lang.Thread.State: TIMED_WAITING\n\tat java.base"));
        request.interrupt();
    }

    @Test
    void requestsAndSqlAreStoppedOnRegisteredNodesOnly() throws Exception {
        String uid = EyeClient.unique("t");
        Request web = new Request("http-request-pool-" + uid, "http", uid, 90_000, null, null).ready();
        // The uid literal in the query lets pg_stat_activity pick out this exact statement.
        Request db = new Request("http-request-pool-" + uid + "db", "http", uid + "db", 90_000, null, "select pg_sleep(60), '" + uid + "'").ready();
        Request rpc = new Request("RpcRequest-" + uid, "RpcRequest", uid + "rpc", 90_000, null, null).ready();
        try (Connection connection = DriverManager.getConnection(PG, "postgres", ""); Statement statement = connection.createStatement()) {
            // Polls up to 100 times, 100 ms apart, until the query is active on the server, so the
            // stop has a running statement to cancel. The quote is doubled because uid follows a
            // quote in the query text and this LIKE pattern is itself a string literal.
            for (int i = 0; i < 100; i++) {
                ResultSet running = statement.executeQuery("select count(*) from pg_stat_activity where state = 'active' and pid <> pg_backend_pid() and query like '%pg_sleep(60), ''" + uid + "%'");
                running.next();
                if (running.getInt(1) > 0) {
                    break;
                }
                Thread.sleep(100);
            }
        }
        EyeClient admin = EyeClient.admin();
        // Targets this JVM's own monitor port.
        String port = System.getProperty("EYE_HTTP_PORT");
        JSONObject stop = new JSONObject();
        stop.put("ip", "127.0.0.1");
        stop.put("monitorPort", port);
        stop.put("threadId", web.getId());
        stop.put("threadName", web.getName());
        stop.put("traceId", uid);
        stop.put("type", "http");
        stop.put("duration", "90000");
        stop.put("method", "RPC.call");
        // With recordOplog the stop is also written as a WebManualTimeoutEvent, which the
        // Elasticsearch check at the end looks for.
        stop.put("recordOplog", true);
        assertEquals(0, admin.post("/monitor/eye/threadTimeoutHandler", stop.toJSONString()).json().getIntValue("code"));
        web.join(5000);
        assertEquals("interrupted", web.outcome);

        stop.put("threadId", db.getId());
        stop.put("threadName", db.getName());
        // Same target fields but type sql, so the registered statement is cancelled instead of the
        // thread interrupted.
        stop.put("type", "sql");
        assertEquals(0, admin.post("/monitor/eye/threadTimeoutHandler", stop.toJSONString()).json().getIntValue("code"));
        db.join(5000);
        assertEquals("cancelled", db.outcome);

        // An unregistered ip is refused, and the message names it.
        stop.put("ip", "10.254.0.9");
        JSONObject refused = admin.post("/monitor/eye/threadTimeoutHandler", stop.toJSONString()).json();
        assertEquals(-1, refused.getIntValue("code"));
        assertTrue(refused.getString("msg").contains("10.254.0.9"));

        // Fake node that answers every path with code -1 "no such thread". Once registered, its
        // message must be relayed unchanged.
        HttpServer node = HttpServer.create(new InetSocketAddress("127.0.0.3", 0), 0);
        node.createContext("/", exchange -> {
            byte[] reply = "{\"code\":-1,\"msg\":\"no such thread\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        node.start();
        String nodePort = String.valueOf(node.getAddress().getPort());
        String nodePath = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/runtime/monitor/nodes/stop(127.0.0.3:" + nodePort + ")";
        ClusterInstances.register("stop(127.0.0.3:" + nodePort + ")", "{\"appName\":\"zz-stop\",\"ip\":\"127.0.0.3\",\"monitorPort\":\"" + nodePort + "\",\"instanceId\":\"stop\"}", false);
        try {
            stop.put("ip", "127.0.0.3");
            stop.put("monitorPort", nodePort);
            assertEquals("no such thread", admin.post("/monitor/eye/threadTimeoutHandler", stop.toJSONString()).json().getString("msg"));
            stop.put("monitorPort", "1");
            assertTrue(admin.post("/monitor/eye/threadTimeoutHandler", stop.toJSONString()).json().getString("msg").contains("[127.0.0.3:1]"));
        } finally {
            ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(nodePath);
            node.stop(0);
        }

        // Stopping by trace id: an unknown id gives -1, while the RpcRequest thread's id
        // interrupts it.
        assertEquals(-1, admin.post("/monitor/eye/threadTimeoutService", "{\"traceId\":\"" + uid + "-none\"}").json().getIntValue("code"));
        assertEquals(0, admin.post("/monitor/eye/threadTimeoutService", "{\"traceId\":\"" + uid + "rpc\"}").json().getIntValue("code"));
        rpc.join(5000);
        assertEquals("interrupted", rpc.outcome);

        String events = "";
        // Polls up to 50 times, 100 ms apart, until the indexed manual-timeout events name the web
        // thread.
        for (int i = 0; i < 50 && !events.contains(web.getName()); i++) {
            Thread.sleep(100);
            events = esSearch("monitor_event_data/_search?size=100&q=eventType:WebManualTimeoutEvent");
        }
        assertTrue(events.contains("\"userName\":\"eyeadmin\""));
        assertTrue(events.contains(web.getName()));
    }

    private static String esSearch(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + System.getProperty("es.http.port") + "/" + path).openConnection();
        // A non-200 reply yields "", so the polling caller simply tries again.
        if (connection.getResponseCode() != 200) {
            return "";
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    @Test
    void addressesAndDurationsAreRewrittenOncePerMatch() {
        assertEquals("a monitor-1(127.0.0.1:80) b monitor-1(127.0.0.1:80) c monitor-1(127.0.0.1:8080)",
                NewThreadMonitorHandler.replaceIpPort("a 127.0.0.1:80 b 127.0.0.1:80 c 127.0.0.1:8080"));
        // Two occurrences of one address give exactly two links, with no link nested inside
        // another.
        String links = NewThreadDumpHandler.replaceLinkIpPort("10.0.0.1:80 and 10.0.0.1:80");
        assertEquals(2, links.split("<a ", -1).length - 1);
        assertFalse(links.contains("<a class=\"review1\" href=\"./ShowThreadDumpInfo?appname=*&amp;ip=<a"));
        // 3723004 ms is 3600000 + 120000 + 3000 + 4, giving "1h 2m 3s 4ms". Leading zero units are
        // dropped, so 59000 gives "59s 0ms" and 7 gives "7ms".
        assertEquals("1h 2m 3s 4ms", NewThreadDumpHandler.convertMillisToTimeFormat("3723004"));
        assertEquals("59s 0ms", NewThreadDumpHandler.convertMillisToTimeFormat("59000"));
        assertEquals("7ms", NewThreadDumpHandler.convertMillisToTimeFormat("7"));
    }
}
