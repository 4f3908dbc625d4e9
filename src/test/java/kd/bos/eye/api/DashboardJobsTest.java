/*
 * Exercises the dashboard endpoints under /monitor/eye/dashboard/ against a running server,
 * Elasticsearch and Redis. It covers seeding and localisation of the default dashboard, gauges
 * registered in MetricSystem, editing of dashboards, relations and widgets, and each metric back
 * end answering from documents the test writes itself. Documents go straight into daily
 * Elasticsearch indices named from cluster, kind and day, with refresh so queries see them at
 * once. Background work on the server is awaited by bounded polling loops rather than fixed
 * sleeps.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.Gauge;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.EyeClient;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.metric.MetricSystem;

/**
 * Dashboards, their links to owners, widgets, the metric list and the metric back ends, and the
 * start-up seeding and gauges.
 */
class DashboardJobsTest {
    /**
     * Every route helper below prefixes its route with this path.
     */
    private static final String PATH = "/monitor/eye/dashboard/";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Serialises a map or JSONObject body with fastjson, posts it and returns the parsed reply.
     */
    private static JSONObject call(EyeClient client, String route, Object body) throws Exception {
        return client.post(PATH + route, JSON.toJSONString(body)).json();
    }

    /**
     * A keyword query returns the matching dashboards in data; the array is empty when none match.
     */
    private static JSONArray dashboards(EyeClient client, String keyWord) throws Exception {
        return call(client, "queryDashboard", Collections.singletonMap("keyWord", keyWord)).getJSONArray("data");
    }

    /**
     * Writes one document into the given index over Elasticsearch's HTTP port. refresh=true makes
     * it searchable before the call returns, and 201 Created is the only status accepted.
     */
    static void index(String index, Object doc) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("es.http.port")
                + "/" + index + "/_doc?refresh=true").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(JSON.toJSONString(doc).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(201, connection.getResponseCode());
    }

    /**
     * Formats in UTC with a literal Z, the form sent as startTime and endTime to queryMetrics.
     */
    private static String utc(long ms) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(ms));
    }

    /**
     * Uses the JVM's default zone, unlike utc, to build the day part of an index name.
     */
    private static String day(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    @SuppressWarnings("unchecked")
    private static Object gauge(String name) throws Exception {
        for (int i = 0; i < 100 && !MetricSystem.getMetricRegistry().getGauges().containsKey(name); i++) {
            Thread.sleep(100);
        }
        return ((Gauge<Object>) MetricSystem.getMetricRegistry().getGauges().get(name)).getValue();
    }

    @Test
    void startUpSeedsDashboardsAndRegistersTheGauges() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject seeded = null;
        // Seeding runs in the background, so home dashboards are polled until the one with id
        // 100001 appears or about five seconds pass.
        for (int i = 0; i < 50 && seeded == null; i++) {
            JSONArray home = call(admin, "queryDashboard", Collections.singletonMap("home", "1")).getJSONArray("data");
            seeded = home.stream().map(d -> (JSONObject) d).filter(d -> "100001".equals(d.getString("id"))).findFirst().orElse(null);
            Thread.sleep(100);
        }
        assertNotNull(seeded, "the default dashboard is seeded");
        // The same home query under zh-CN and then en-US shows that the seeded titles follow
        // Accept-Language.
        JSONObject zh = admin.send("POST", PATH + "queryDashboard", "{\"home\":\"1\"}",
                Collections.singletonMap("Accept-Language", "zh-CN")).json();
        assertTrue(zh.toJSONString().contains("集群监控"));
        JSONObject en = admin.send("POST", PATH + "queryDashboard", "{\"home\":\"1\"}",
                Collections.singletonMap("Accept-Language", "en-US")).json();
        assertTrue(en.toJSONString().contains("Cluster Monitoring") && en.toJSONString().contains("CPU Average Load"));

        // The interval property is set to 0 only while the API gauges are read, and is cleared
        // afterwards.
        System.setProperty("gov.reporter.apimetric.interval", "0");
        long now = System.currentTimeMillis();
        JSONObject doc = new JSONObject();
        // The document is stamped one second in the past and placed in today's armorlinkdata
        // index, so it is already recorded when the gauges read.
        doc.put("timestamp", now - 1000);
        doc.put("appName", "gauge");
        doc.put("instanceId", "gauge-1");
        doc.put("ip", System.getProperty("localIp"));
        doc.put("totalQps", 12);
        doc.put("totalRt", 600);
        index(System.getProperty("clusterName") + "-armorlinkdata-" + day(now), doc);
        assertEquals(12L, gauge("kd.metrics.api.totalRequest"));
        // avgRt is totalRt / totalQps: 600 / 12 = 50.
        assertEquals(50L, gauge("kd.metrics.api.avgRt"));
        // The slow SQL gauge is expected to read 0.
        assertEquals(0L, gauge("kd.metrics.slowQuery.count.sql"));
        System.clearProperty("gov.reporter.apimetric.interval");

        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
            // The web online-session gauge reads a per-account Redis key built from the first
            // account's id.
            String key = "customRegion:svc:login:onlineUserNum:web_" + account.getAccountId();
            jedis.set(key, "3");
            assertEquals(3, gauge("kd.metrics.onlineSession.web"));
            jedis.set(key, "5");
            // Starting from the old value forces at least one re-read. The loop then checks every
            // 500 ms, for up to ten rounds (about five seconds), until 5 shows.
            Object value = 3;
            for (int i = 0; i < 10 && !Integer.valueOf(5).equals(value); i++) {
                Thread.sleep(500);
                value = gauge("kd.metrics.onlineSession.web");
            }
            assertEquals(5, value, "a value read every half second still refreshes after two seconds");
            // The key is removed so later runs start without it.
            jedis.del(key);
        }
    }

    @Test
    void dashboardsAreAddedEditedListedAndDeleted() throws Exception {
        EyeClient admin = EyeClient.admin();
        String title = EyeClient.unique("dash");
        JSONObject dashboard = new JSONObject();
        // The <b> checks HTML escaping: the title comes back as &lt;b&gt;, and a newly saved
        // dashboard is not a home one.
        dashboard.put("title", title + "<b>");
        dashboard.put("layout", "[]");
        dashboard.put("remark", "first");
        assertEquals(0, call(admin, "saveDashboard", dashboard).getIntValue("code"));
        JSONObject saved = dashboards(admin, title).getJSONObject(0);
        assertEquals(title + "&lt;b&gt;", saved.getString("title"));
        assertEquals(false, saved.getBoolean("home"));

        // Saving the returned object, which keeps its id, edits the row instead of adding a
        // second. The query with home=1 and the keyword then finds exactly one match.
        saved.put("title", title);
        saved.put("home", true);
        saved.put("remark", "second");
        assertEquals(0, call(admin, "saveDashboard", saved).getIntValue("code"));
        JSONObject query = new JSONObject();
        query.put("home", "1");
        query.put("keyWord", title);
        JSONArray edited = call(admin, "queryDashboard", query).getJSONArray("data");
        assertEquals(1, edited.size());
        assertEquals("second", edited.getJSONObject(0).getString("remark"));

        // An empty save body and a delete without id both give code -1.
        assertEquals(-1, admin.post(PATH + "saveDashboard", "").json().getIntValue("code"));
        assertEquals(-1, call(admin, "deleteDashboard", new JSONObject()).getIntValue("code"));
        assertEquals(0, call(admin, "deleteDashboard", Collections.singletonMap("id", saved.getString("id"))).getIntValue("code"));
        // After the delete, the keyword matches nothing.
        assertTrue(dashboards(admin, title).isEmpty());
    }

    @Test
    void relationsAreAddedListedAndRemoved() throws Exception {
        EyeClient admin = EyeClient.admin();
        String title = EyeClient.unique("rel");
        // A bare dashboard is created so the relation has something to point at.
        call(admin, "saveDashboard", Collections.singletonMap("title", title));
        String id = dashboards(admin, title).getJSONObject(0).getString("id");
        JSONObject relation = new JSONObject();
        relation.put("owner", title);
        relation.put("dashboardId", id);
        // type 1 links the owner to the dashboard; further down, type 0 on the same relation
        // unlinks it.
        relation.put("type", 1);
        relation.put("sort", 1);
        assertEquals(0, call(admin, "editRelation", relation).getIntValue("code"));
        JSONObject owner = new JSONObject();
        owner.put("owner", title);
        assertEquals(id, call(admin, "queryRelation", owner).getJSONArray("data").getJSONObject(0).getString("id"));

        // A query without owner fails. An owner holding a semicolon is refused with Invalid
        // Parameter, even when a newline sits before it.
        assertEquals(-1, call(admin, "queryRelation", new JSONObject()).getIntValue("code"));
        assertEquals("Error: Invalid Parameter", call(admin, "queryRelation", Collections.singletonMap("owner", "a;b")).getString("msg"));
        assertEquals("Error: Invalid Parameter", call(admin, "queryRelation", Collections.singletonMap("owner", "a\n;b")).getString("msg"));
        // An edit that names only the owner, with no dashboardId or type, gives -1.
        assertEquals(-1, call(admin, "editRelation", owner).getIntValue("code"));
        relation.put("type", 0);
        assertEquals(0, call(admin, "editRelation", relation).getIntValue("code"));
        assertTrue(call(admin, "queryRelation", owner).getJSONArray("data").isEmpty());
        // The dashboard is deleted so repeated runs leave nothing behind.
        call(admin, "deleteDashboard", Collections.singletonMap("id", id));
    }

    @Test
    void widgetsAreSavedListedAndDeleted() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject widget = new JSONObject();
        widget.put("title", EyeClient.unique("widget"));
        widget.put("type", "text");
        widget.put("metrics", "kd.metrics.cpu.avgLoad");
        // A save without id creates the widget and returns its new id in data. The second save,
        // with that id and a config, updates the same widget.
        String id = call(admin, "saveWidgets", widget).getString("data");
        widget.put("id", id);
        widget.put("config", "{\"color\":\"red\"}");
        assertEquals(0, call(admin, "saveWidgets", widget).getIntValue("code"));
        JSONObject listed = admin.get(PATH + "queryWidgets").json().getJSONArray("data").stream().map(w -> (JSONObject) w)
                .filter(w -> id.equals(w.getString("id"))).findFirst().orElse(null);
        assertEquals("{\"color\":\"red\"}", listed.getString("config"));
        assertEquals(widget.getString("title"), listed.getString("title"));

        // Delete needs an id; once deleted, the widget no longer appears in the list.
        assertEquals(-1, call(admin, "deleteWidgets", new JSONObject()).getIntValue("code"));
        assertEquals(0, call(admin, "deleteWidgets", Collections.singletonMap("id", id)).getIntValue("code"));
        assertTrue(admin.get(PATH + "queryWidgets").json().getJSONArray("data").stream()
                .noneMatch(w -> id.equals(((JSONObject) w).getString("id"))));
    }

    @Test
    void theMetricListNamesEveryBackEnd() throws Exception {
        JSONArray metrics = EyeClient.admin().get(PATH + "metrics").json().getJSONArray("data");
        // Thirteen metrics are listed, one for each back end checked in
        // eachMetricBackEndAnswersFromItsDocuments.
        assertEquals(13, metrics.size());
        assertTrue(metrics.toJSONString().contains("kd.armor.throughput.val"));
    }

    @Test
    void eachMetricBackEndAnswersFromItsDocuments() throws Exception {
        long now = System.currentTimeMillis();
        String cluster = System.getProperty("clusterName");
        // Each row holds, in order: cpu load mean, heap used, full-GC count and time, young-GC
        // count and time, oom, and nodehealth.
        String[][] samples = {{"2.5", "536870912", "3", "300", "10", "50", "1", "40"},
                {"3.5", "268435456", "5", "500", "20", "90", "2", "10"}};
        for (int i = 0; i < samples.length; i++) {
            String[] s = samples[i];
            JSONObject doc = new JSONObject();
            // The two samples are two seconds apart, at now minus 5 s and now minus 3 s, against a
            // fixed 1 GiB heap max.
            doc.put("timestamp", now - 5000 + i * 2000);
            doc.put("appName", "mx");
            doc.put("instanceId", "mx-node-1");
            doc.put("ip", "10.0.0.1");
            doc.put("kd.metrics.jvm.system.cpuLoadAvg.mean", Double.parseDouble(s[0]));
            doc.put("kd.metrics.jvm.memory.heap.used", Long.parseLong(s[1]));
            doc.put("kd.metrics.jvm.memory.heap.max", 1073741824L);
            doc.put("kd.metrics.jvm.gc.PS-MarkSweep.count", Integer.parseInt(s[2]));
            doc.put("kd.metrics.jvm.gc.PS-MarkSweep.time", Integer.parseInt(s[3]));
            doc.put("kd.metrics.jvm.gc.PS-Scavenge.count", Integer.parseInt(s[4]));
            doc.put("kd.metrics.jvm.gc.PS-Scavenge.time", Integer.parseInt(s[5]));
            doc.put("kd.metrics.jvm.oom", Integer.parseInt(s[6]));
            doc.put("kd.metrics.mservice.nodehealth", Integer.parseInt(s[7]));
            index(cluster + "-metrics-" + day(now), doc);
        }
        long hourAgo = now - 3_600_000L;
        // Floors an hour ago to the start of its minute; for example, hourAgo 125000 gives minute
        // 120000.
        long minute = hourAgo - hourAgo % 60_000;
        // Each report is {offset ms, totalQps, totalRt}: two fall in the first minute, and one
        // lands exactly on the next minute.
        int[][] reports = {{0, 30, 600}, {20_000, 10, 400}, {60_000, 20, 200}};
        for (int[] report : reports) {
            JSONObject doc = new JSONObject();
            doc.put("timestamp", minute + report[0]);
            doc.put("appName", "mx");
            doc.put("instanceId", "mx-node-1");
            doc.put("ip", "10.0.0.9");
            doc.put("totalQps", report[1]);
            doc.put("totalRt", report[2]);
            // The index day is taken from each report's own timestamp, so a report near midnight
            // lands in the matching daily index.
            index(cluster + "-armorlinkdata-" + day(minute + report[0]), doc);
        }

        // The expected fragments follow from the samples. CPU mean is (2.5+3.5)/2 = 3, and the 3.5
        // max rounds to 4. Heap at 50% and 25% averages 37.5, shown as 38, with a 50 max at
        // 0.5G/1.0G. Full GC ran 5-3 = 2 times at (500-300)/2 = 100 ms each; young GC ran 10 times
        // at 40/10 = 4 ms. OOM is 1+2 = 3. Armor qps is 30+10+20 = 60, so the report at the
        // window's end counts. RT is 1000/40 = 25 then 200/20 = 10, throughput is 40 then 20, and
        // overall RT is 1200/60 = 20.
        String[][] expected = {
                {"kd.metrics.cpu.avgLoad", "\"text\":\"3\"", "%(1 instances)"},
                {"kd.metrics.cpu.maxLoad", "\"text\":\"4\"", "%(mx-10.0.0.1)"},
                {"kd.metrics.memory.avgLoad", "\"text\":\"38\"", "1  Instance"},
                {"kd.metrics.memory.maxLoad", "\"text\":\"50\"", "0.5G/1.0G|mx-10.0.0.1"},
                {"kd.metrics.jvm.fullGC", ">2</span>", ">100 milliseconds<"},
                {"kd.metrics.jvm.youngGC", ">10</span>", ">4 milliseconds<"},
                {"kd.metrics.jvm.oom", ">mx-node<", ">3</span>"},
                {"kd.metrics.mservice.nodehealth", ">mx-node-1<", "color:green;'>Healthy<"},
                {"kd.armor.total.qps", "\"text\":\"60\"", "kd.armor.total.qps"},
                {"kd.armor.average.rt", "\"Average Response Time\":[25,10]", "\"unit\":\"ms\""},
                {"kd.armor.throughput", "\"Throughput\":[40,20]", "\"xData\":[\""},
                {"kd.armor.average.rt.val", "\"text\":\"20\"", "\"unit\":\"ms\""},
                {"kd.armor.throughput.val", "\"text\":\"1\"", "kd.armor.throughput.val"}};
        EyeClient admin = EyeClient.admin();
        for (String[] metric : expected) {
            // Armor metrics query the single minute holding the reports. The others take the last
            // ten minutes, up to one minute ahead.
            long start = metric[0].startsWith("kd.armor") ? minute : now - 600_000;
            JSONObject query = new JSONObject();
            query.put("metrics", metric[0]);
            query.put("startTime", utc(start));
            query.put("endTime", utc(metric[0].startsWith("kd.armor") ? minute + 60_000 : now + 60_000));
            query.put("extensionParameter", Collections.singletonMap("appName", "mx"));
            JSONObject reply = call(admin, "queryMetrics", query);
            assertEquals("success", reply.getString("msg"), metric[0]);
            String data = reply.getJSONObject("data").toJSONString();
            // Both fragments must appear; the failure message carries the whole reply to show what
            // came back.
            assertTrue(data.contains(metric[1]) && data.contains(metric[2]), metric[0] + ": " + data);
        }
        query(admin, "no.such.metric");

        JSONObject none = new JSONObject();
        none.put("metrics", "kd.metrics.memory.maxLoad");
        none.put("extensionParameter", Collections.singletonMap("appName", "none"));
        // An app with no documents gives data without a unit.
        assertNull(call(admin, "queryMetrics", none).getJSONObject("data").get("unit"));
        MetricsCondition empty = new MetricsCondition();
        empty.setMetrics("kd.metrics.jvm.system.cpuLoadAvg.mean");
        empty.setAppName("none");
        empty.setStart(new Date(now - 600_000));
        // Queried directly, the max over no matching documents comes back as 0.0.
        assertEquals(0d, new IMetricsEsDaoImpl().queryMetricsMax(empty).getVal());
    }

    /**
     * An unknown metric still answers with code 0; only msg, starting with "query error:", tells
     * of the failure.
     */
    private static void query(EyeClient admin, String metric) throws Exception {
        JSONObject reply = call(admin, "queryMetrics", Collections.singletonMap("metrics", metric));
        assertEquals(0, reply.getIntValue("code"));
        assertTrue(reply.getString("msg").startsWith("query error:"));
    }
}
