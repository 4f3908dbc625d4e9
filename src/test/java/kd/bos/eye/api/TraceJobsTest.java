/*
 * Indexes two traces before the tests: SLOW has a root, a local SQL span and a call to
 * SERVICE-user, and FAST has a single newer request. On that data the tests check the console's v2
 * trace list, the Zipkin v1 API under API, and the bundled trace UI with its config and access
 * rules. Names are unique per run, so only these spans match, and the trace switch and the
 * query-optimize property are restored after use.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * Traces: the trace list of the console, the Zipkin v1 API and pages of the trace UI, on spans the
 * test stores in the trace index.
 */
class TraceJobsTest {
    private static final String API = "/monitor/eye/tc/api/v1/";
    private static final long NOW = System.currentTimeMillis();
    private static final String SERVICE = EyeClient.unique("svc");
    private static final String SLOW = EyeClient.unique("slow");
    private static final String FAST = EyeClient.unique("fast");

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        StringBuilder bulk = new StringBuilder();
        // the slow trace: a 120 ms request with a local SQL span and a call to another service
        span(bulk, SLOW, "s1", null, "/form/save", SERVICE, "SERVER", NOW - 5000, 120, "{\"tenantId\":\"local\"}");
        span(bulk, SLOW, "s2", "s1", "select t_user", SERVICE, null, NOW - 4990, 30, "{\"sql\":\"select 1\"}");
        span(bulk, SLOW, "s3", "s1", "getUser", SERVICE + "-user", "SERVER", NOW - 4950, 50, "{}");
        // FAST is the newest trace (NOW - 3000), so lists ordered newest first put it on top.
        span(bulk, FAST, "f1", null, "/form/load", SERVICE, "SERVER", NOW - 3000, 20, "{}");
        try (RestClient es = RestClient.builder(new HttpHost("127.0.0.1", Integer.getInteger("es.http.port"))).build()) {
            Request request = new Request("POST", "/monitor_trace_span/_doc/_bulk?refresh=true");
            request.setEntity(new NStringEntity(bulk.toString(), ContentType.create("application/x-ndjson")));
            es.performRequest(request);
        }
    }

    /**
     * Unlike the topology helper, this one takes an absolute timestamp, adds port 8080 and an
     * optional kind, and inserts tags verbatim, so tags must be JSON object text.
     */
    private static void span(StringBuilder bulk, String traceId, String id, String parentId, String name, String service,
                             String kind, long timestamp, long duration, String tags) {
        bulk.append("{\"index\":{}}\n{\"traceId\":\"").append(traceId).append("\",\"id\":\"").append(id)
                .append(parentId == null ? "" : "\",\"parentId\":\"" + parentId).append("\",\"name\":\"").append(name)
                .append("\",\"serviceName\":\"").append(service).append("\",\"ip\":\"127.0.0.1\",\"port\":8080")
                .append(kind == null ? "" : ",\"kind\":\"" + kind + "\"").append(",\"timestamp\":").append(timestamp)
                .append(",\"duration\":").append(duration).append(",\"tags\":").append(tags).append("}\n");
    }

    private static void switchTrace(EyeClient admin, String enable) throws Exception {
        admin.post("/monitor/eye/config/governConfig", "{\"requestType\":2,\"traceEnable\":\"" + enable + "\"}");
        assertEquals(enable, ConfigJobsTest.waitForProperty("gov.trace.enable", enable));
    }

    @Test
    void traceListIsReadFromStorageAndTheSwitchIsFollowed() throws Exception {
        EyeClient admin = EyeClient.admin();
        String before = System.getProperty("gov.trace.enable", "true");
        String query = "/monitor/eye/trace/v2?serviceName=" + SERVICE + "&startDate="
                + URLEncoder.encode(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(NOW - 60_000)), "UTF-8");
        try {
            switchTrace(admin, "true");
            JSONObject data = admin.get(query).json().getJSONObject("data");
            // SERVICE owns s1, s2 and f1 (s3 belongs to SERVICE-user), hence a total of 3 and a
            // per-service count of 3.
            assertEquals(3, data.getIntValue("total"));
            assertEquals(3, data.getJSONObject("statMap").getIntValue(SERVICE));
            assertEquals("/form/load", data.getJSONArray("list").getJSONObject(0).getString("name"));
            assertEquals(System.getProperty("clusterName"), data.getString("clusterName"));

            // Switching monitor.trace.query.optimize off takes the other query path, which must
            // give the same counts. The property is cleared in the finally block so other tests
            // use the default.
            System.setProperty("monitor.trace.query.optimize", "false");
            try {
                data = admin.get(query).json().getJSONObject("data");
                assertEquals(3, data.getJSONObject("statMap").getIntValue(SERVICE));
                assertEquals(3, data.getJSONArray("list").size());
            } finally {
                System.clearProperty("monitor.trace.query.optimize");
            }
            // An unparsable startDate is answered with code 1.
            assertEquals(1, admin.get("/monitor/eye/trace/v2?startDate=yesterday").json().getIntValue("code"));

            switchTrace(admin, "false");
            JSONObject off = admin.get(query).json();
            assertEquals(0, off.getIntValue("code"));
            assertEquals("false", off.getJSONObject("data").getString("enable"));
            assertEquals("gov.trace.enable", off.getJSONObject("data").getString("key"));
        } finally {
            switchTrace(admin, before);
        }
    }

    @Test
    void zipkinApiAnswersServicesSpanNamesTracesAndATrace() throws Exception {
        EyeClient admin = EyeClient.admin();
        // Zipkin replies are bare JSON arrays rather than code/data envelopes. The called service
        // SERVICE-user appears as a service of its own.
        assertTrue(admin.get(API + "services").body.contains("\"" + SERVICE + "-user\""));
        // The expected names follow alphabetical order, not the order of indexing, and include the
        // local SQL span.
        assertEquals("[\"/form/load\",\"/form/save\",\"select t_user\"]", admin.get(API + "spans?serviceName=" + SERVICE).body);

        // endTs is in ms and lookback covers 60 s before it. spanName=all applies no name filter,
        // so both traces come back, newest first.
        String traces = API + "traces?serviceName=" + SERVICE + "&spanName=all&endTs=" + NOW + "&lookback=60000";
        JSONArray both = JSONArray.parseArray(admin.get(traces).body);
        assertEquals(2, both.size());
        assertEquals(FAST, both.getJSONArray(0).getJSONObject(0).getString("traceId"));
        // Zipkin v1 durations are in microseconds, so 100000 means 100 ms. Only SLOW's 120 ms root
        // passes, and its whole trace of three spans is returned.
        JSONArray slow = JSONArray.parseArray(admin.get(traces + "&minDuration=100000").body);
        assertEquals(1, slow.size());
        assertEquals(3, slow.getJSONArray(0).size());
        // tenantId%3Dlocal decodes to tenantId=local, which matches only the tag on SLOW's root.
        assertEquals(1, JSONArray.parseArray(admin.get(traces + "&annotationQuery=tenantId%3Dlocal").body).size());

        JSONArray trace = JSONArray.parseArray(admin.get(API + "trace/" + SLOW).body);
        JSONObject root = trace.getJSONObject(0);
        // Millisecond times are converted to microseconds: (NOW - 5000) * 1000 for the timestamp
        // and 120 * 1000 for the duration.
        assertEquals((NOW - 5000) * 1000, root.getLongValue("timestamp"));
        assertEquals(120_000, root.getLongValue("duration"));
        // A SERVER span gets the server annotations sr and ss, in that order.
        assertEquals("sr", root.getJSONArray("annotations").getJSONObject(0).getString("value"));
        assertEquals("ss", root.getJSONArray("annotations").getJSONObject(1).getString("value"));
        JSONObject sql = trace.getJSONObject(1);
        assertEquals("s1", sql.getString("parentId"));
        // A span without kind becomes a local component: its first binary annotation is "lc", and
        // the sql tag follows with the owning service as endpoint.
        assertEquals("lc", sql.getJSONArray("binaryAnnotations").getJSONObject(0).getString("key"));
        assertEquals("select 1", sql.getJSONArray("binaryAnnotations").getJSONObject(1).getString("value"));
        assertEquals(SERVICE, sql.getJSONArray("binaryAnnotations").getJSONObject(1).getJSONObject("endpoint").getString("serviceName"));
        assertEquals(404, admin.get(API + "trace/" + EyeClient.unique("none")).status);
    }

    @Test
    void traceUiIsServedUnderTheConsoleAndTellsTheWebPort() throws Exception {
        EyeClient admin = EyeClient.admin();
        EyeClient.Reply index = admin.get("/monitor/eye/tc/");
        assertEquals(200, index.status);
        // The greedy leading .* makes the capture the last src attribute on the page, which must
        // be the app bundle under the console path.
        String script = index.body.replaceAll("(?s).*src=\"([^\"]+)\".*", "$1");
        assertTrue(script.startsWith("/monitor/eye/tc/app-"), index.body);
        // A deep link to a trace page serves the same index page, leaving the route to the script.
        assertEquals(index.body, admin.get("/monitor/eye/tc/traces/" + SLOW).body);
        String js = admin.get(script).body;
        // The bundle must call the API under /monitor/eye/tc/api/v1/trace/ and route trace pages
        // under the console prefix, with no /zipkin/ path left.
        assertTrue(js.contains("\"/monitor/eye/tc/api/v1/trace/\"") && js.contains("addRoute(\"monitor/eye/tc/traces/{id}\""));
        assertTrue(!js.contains("/zipkin/"));
        assertEquals(10, admin.get("/monitor/eye/tc/config.json").json().getIntValue("queryLimit"));
        assertEquals(404, admin.get("/monitor/eye/tc/missing.js").status);
        // A client without login gets 401 for the UI.
        assertEquals(401, new EyeClient().get("/monitor/eye/tc/").status);

        // The reported web port must equal the EYE_HTTP_PORT system property.
        assertEquals(Integer.getInteger("EYE_HTTP_PORT"), admin.get("/monitor/eye/webPort").json().getInteger("data"));
    }
}
