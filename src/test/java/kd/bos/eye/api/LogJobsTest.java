/*
 * Tests log search, slow query, trace lookup, data sources, export and log-rule routes.
 * writeLogs() indexes four documents for a unique appName into today's <clusterName>-log-<date>
 * index, using refresh=true so they are searchable at once. range spans an hour either side of
 * now, so every query built by query() matches exactly those four documents. Two are Pay logs with
 * trace ids, and two are SlowLogger JDBC entries costing 1000 and 2500. The failing-export test
 * drives LogExporter directly, and the rule test reads LoggerRuleMgrService to see that changes
 * are published.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpHost;
import org.apache.http.entity.ContentType;
import org.apache.http.nio.entity.NStringEntity;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.eye.EyeClient;
import kd.bos.eye.api.log.ruleconfig.LoggerRuleMgrService;
import kd.bos.eye.api.logexport.LogDataRow;
import kd.bos.eye.api.logexport.LogExportConst;
import kd.bos.eye.api.logexport.LogExporter;
import kd.bos.eye.api.logexport.logdatasource.ILogExporter;

/**
 * Log query, slow query, query by trace, data sources, export and log rules, on log documents the
 * test writes to today's index of the embedded Elasticsearch.
 */
class LogJobsTest {
    static String app;
    static String range;
    /**
     * Shared formatter for ES timestamps; writeLogs() sets it to UTC before first use.
     */
    static SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

    @BeforeAll
    static void writeLogs() throws Exception {
        EyeClient.start();
        app = EyeClient.unique("app");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        // A JSON fragment from an hour before now to an hour after. For example, 12:00:00Z gives
        // ["11:00:00.000Z","13:00:00.000Z"].
        range = "\"time\":[\"" + utc.format(new Date(now - 3600_000)) + "\",\"" + utc.format(new Date(now + 3600_000)) + "\"]";
        String[] lines = {
            "\"level\":\"ERROR\",\"className\":\"kd.demo.Pay\",\"message\":\"pay timeout\",\"logtags\":{\"traceId\":\"" + app + "-t1\"}",
            "\"level\":\"INFO\",\"className\":\"kd.demo.Pay\",\"message\":\"paid\",\"logtags\":{\"traceId\":\"" + app + "-t2\"}",
            "\"level\":\"INFO\",\"className\":\"kd.bos.slowlog.SlowLogger\",\"message\":\"SlowLogger-JDBC select\",\"cost\":1000",
            "\"level\":\"INFO\",\"className\":\"kd.bos.slowlog.SlowLogger\",\"message\":\"SlowLogger-JDBC update\",\"cost\":2500"};
        try (RestClient es = RestClient.builder(new HttpHost("127.0.0.1", Integer.getInteger("es.http.port"))).build()) {
            for (int i = 0; i < lines.length; i++) {
                // Document i is stamped i seconds before now, in both time and @timestamp.
                String time = utc.format(new Date(now - i * 1000));
                // The index name is clusterName + "-log-" + today's ISO date, matching the daily
                // index the server searches.
                Request index = new Request("POST", "/" + System.getProperty("clusterName") + "-log-" + LocalDate.now() + "/doc?refresh=true");
                index.setEntity(new NStringEntity("{\"appName\":\"" + app + "\",\"ip\":\"127.0.0.1\",\"line\":" + i + ",\"time\":\"" + time
                        + "\",\"@timestamp\":\"" + time + "\"," + lines[i] + "}", ContentType.APPLICATION_JSON));
                es.performRequest(index);
            }
        }
    }

    /**
     * filters is either empty or starts with a comma, e.g. ,"level":"ERROR", and is appended after
     * the paging fields.
     */
    static String query(String filters) {
        return "{\"appName\":\"" + app + "\"," + range + ",\"from\":0,\"size\":10" + filters + "}";
    }

    @Test
    void logsAreQueriedByLevelKeywordTraceAndTimeRange() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject errors = admin.post("/monitor/eye/logQuery", query(",\"level\":\"ERROR\"")).json().getJSONObject("data");
        assertEquals(1, errors.getIntValue("total"));
        assertEquals("pay timeout", errors.getJSONArray("list").getJSONObject(0).getString("message"));
        // The keyword is sent Base64-encoded. "nothing||paid" acts as an OR, and only the "paid"
        // document matches.
        String keyword = Base64.getEncoder().encodeToString("nothing||paid".getBytes(StandardCharsets.UTF_8));
        JSONArray found = admin.post("/monitor/eye/logQuery/query", query(",\"keyword\":\"" + keyword + "\"")).json().getJSONObject("data").getJSONArray("list");
        assertEquals("paid", found.getJSONObject(0).getString("message"));
        assertEquals(1, found.size());
        assertEquals(1, admin.post("/monitor/eye/logQuery", query(",\"traceId\":\"" + app + "-t2\"")).json().getJSONObject("data").getIntValue("total"));
        // With no filter, all four documents of this app are counted.
        assertEquals(4, admin.post("/monitor/eye/logQuery", query("")).json().getJSONObject("data").getIntValue("total"));
        // An empty time range is refused with -1.
        JSONObject noRange = admin.post("/monitor/eye/logQuery", "{\"appName\":\"" + app + "\",\"time\":[]}").json();
        assertEquals(-1, noRange.getIntValue("code"));
    }

    @Test
    void anErrorTheConsoleLogsIsFoundThroughThePipeline() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject before = admin.get("/monitor/eye/logstashSample").json().getJSONObject("data");
        String since = "\"time\":[\"" + utc.format(new Date()) + "\",\"" + utc.format(new Date(System.currentTimeMillis() + 3600_000)) + "\"]";
        // This request is refused, and the later search expects it to have produced an ERROR log
        // from AlarmRecordHandler that contains paramMap, carried by the pipeline into
        // Elasticsearch.
        assertEquals(-1, admin.get("/monitor/eye/alarm/record/list").json().getIntValue("code"));
        String keyword = Base64.getEncoder().encodeToString("paramMap".getBytes(StandardCharsets.UTF_8));
        JSONObject found = null;
        // Polls up to 100 times, 200 ms apart (about 20 s), while the log travels through the
        // pipeline.
        for (int i = 0; i < 100 && (found == null || found.getIntValue("total") == 0); i++) {
            Thread.sleep(200);
            found = admin.post("/monitor/eye/logQuery", "{\"level\":\"ERROR\",\"className\":\"AlarmRecordHandler\",\"keyword\":\"" + keyword + "\","
                    + since + ",\"from\":0,\"size\":10}").json().getJSONObject("data");
        }
        assertEquals(1, found.getIntValue("total"), found.toJSONString());
        assertEquals("monitor", found.getJSONArray("list").getJSONObject(0).getString("appName"));
        JSONObject events = admin.get("/monitor/eye/logstashSample").json().getJSONObject("data");
        // Logstash's in and out counters must both have grown since the sample taken before the
        // request.
        assertTrue(events.getLongValue("in") > before.getLongValue("in") && events.getLongValue("out") > before.getLongValue("out"), events.toJSONString());
    }

    @Test
    void slowQueriesAboveTheCostAreListed() throws Exception {
        // With cost 1000, only the 2500 entry is returned, so an entry costing exactly 1000 is not
        // counted.
        JSONObject slow = EyeClient.admin().post("/monitor/eye/slowQuery", query(",\"cost\":1000,\"slowQueryType\":\"SlowLogger-JDBC\"")).json().getJSONObject("data");
        assertEquals(1, slow.getIntValue("total"));
        assertEquals("SlowLogger-JDBC update", slow.getJSONArray("list").getJSONObject(0).getString("message"));
    }

    @Test
    void theLinesOfATraceAndTheDataSourcesAreGiven() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The lookup matches the traceId held in logtags and returns it as a top-level field.
        JSONArray lines = admin.get("/cbs/api/log/querylogbytrace?traceId=" + app + "-t1").json().getJSONArray("data");
        assertEquals(1, lines.size());
        assertEquals("kd.demo.Pay", lines.getJSONObject(0).getString("className"));
        assertEquals(app + "-t1", lines.getJSONObject(0).getString("traceId"));
        assertEquals(-1, admin.get("/cbs/api/log/querylogbytrace").json().getIntValue("code"));
        // No log data sources are configured, so the list is empty.
        assertEquals(0, admin.get("/monitor/eye/queryLogDatasource").json().getJSONArray("data").size());
    }

    @Test
    void anExportRunsIsListedAndDownloadedAndASecondOneWaits() throws Exception {
        EyeClient admin = EyeClient.admin();
        // A type that varies between runs, so the task list filtered by it holds only this export.
        int type = (int) (System.nanoTime() % 1_000_000) + 1000;
        assertEquals(0, admin.post("/monitor/eye/logExport/export", query(",\"level\":\"INFO\",\"size\":100,\"type\":" + type)).json().getIntValue("code"));
        JSONObject task = null;
        // Status 1 means the export is still running. The loop polls up to 50 times, 200 ms apart,
        // and each poll must find exactly one task.
        for (int i = 0; i < 50 && (task == null || task.getIntValue("status") == 1); i++) {
            Thread.sleep(200);
            JSONObject tasks = admin.get("/monitor/eye/logExport/querytask?limit=0&size=10&type=" + type).json().getJSONObject("data");
            assertEquals(1, tasks.getIntValue("total"));
            task = tasks.getJSONArray("recordList").getJSONObject(0);
        }
        assertEquals(0, task.getIntValue("status"), task.toJSONString());
        EyeClient.Reply file = admin.get("/monitor/eye/logExport/download?fid=" + task.getLongValue("id"));
        assertEquals(200, file.status);
        // The file's lines are numbered from "1. ". The INFO filter keeps the slow-log and "paid"
        // lines and leaves out the ERROR line.
        assertTrue(file.body.startsWith("1. "), file.body);
        assertTrue(file.body.contains("SlowLogger-JDBC update") && file.body.contains("paid") && !file.body.contains("pay timeout"), file.body);

        RequestContext.create();
        // While the test holds the monitor_logexport lock, a new export is answered with -2
        // instead of starting. The lock is released before the DLock is closed.
        try (DLock running = DLock.create("monitor_logexport")) {
            assertTrue(running.tryLock());
            assertEquals(-2, admin.post("/monitor/eye/logExport/export", query(",\"type\":" + type)).json().getIntValue("code"));
            running.unlock();
        }
    }

    @Test
    void aLongSpanQueriesTheLogsOfEveryIndexPrefix() throws Exception {
        // The original index setting is saved so that the finally block can restore it, or clear
        // it if it was unset.
        String index = System.getProperty("monitor.es.index");
        // Two prefixes, the second with no indices, and a six-day span that reaches many daily
        // index names. The query must still return the four documents.
        System.setProperty("monitor.es.index", System.getProperty("clusterName") + "-log-,zzz-log-");
        try {
            long now = System.currentTimeMillis();
            String week = "\"time\":[\"" + utc.format(new Date(now - 6 * 86400_000L)) + "\",\"" + utc.format(new Date(now + 3600_000)) + "\"]";
            JSONObject all = EyeClient.admin().post("/monitor/eye/logQuery", "{\"appName\":\"" + app + "\"," + week + ",\"from\":0,\"size\":10}").json();
            assertEquals(4, all.getJSONObject("data").getIntValue("total"), all.toJSONString());
        } finally {
            if (index == null) {
                System.clearProperty("monitor.es.index");
            } else {
                System.setProperty("monitor.es.index", index);
            }
        }
    }

    @Test
    void anExportWhoseSourceFailsPartwayClosesTheSourceAndTheFile() {
        List<String> closed = new ArrayList<>();
        // A source that returns one row on its first call and throws on its second.
        ILogExporter source = new ILogExporter() {
            boolean fetched;

            @Override
            public List<LogDataRow> nextBatch() throws IOException {
                if (fetched) {
                    throw new IOException("the source went away");
                }
                fetched = true;
                LogDataRow row = new LogDataRow();
                row.oriTime = new Timestamp(System.currentTimeMillis());
                row.setSource(this);
                return Collections.singletonList(row);
            }

            @Override
            public void close() {
                closed.add("source");
            }
        };
        // Wraps the text writer so that its close is recorded next to the source's.
        LogExporter exporter = new LogExporter(1L) {
            @Override
            public TxtBatchWriter createTxtBatchWriter(String txtPath) {
                return new TxtBatchWriter(txtPath) {
                    @Override
                    public void close() {
                        super.close();
                        closed.add("file");
                    }
                };
            }
        };
        String task = EyeClient.unique("export");
        // The IOException must reach the caller. The partial .txt file under EXCEL_BASE_PATH is
        // deleted before checking that both the source and the file were closed.
        assertThrows(IOException.class, () -> exporter.export(task, Collections.singletonList(source), 100));
        new File(LogExportConst.EXCEL_BASE_PATH, task + ".txt").delete();
        assertTrue(closed.contains("source") && closed.contains("file"), closed.toString());
    }

    @Test
    void logRulesAreAddedListedEditedAndDeletedAndTheNodesTold() throws Exception {
        // The config service appears asynchronously, so the test polls for up to 5 s.
        for (int i = 0; i < 50 && LoggerRuleMgrService.getEyeConfigService() == null; i++) {
            Thread.sleep(100);
        }
        assertNotNull(LoggerRuleMgrService.getEyeConfigService());
        EyeClient admin = EyeClient.admin();
        String name = EyeClient.unique("rule");
        String rule = "\"ruleName\":\"" + name + "\",\"searchKey\":\"" + name + "\",\"appName\":\"" + app + "\",\"loggerName\":\"kd.demo\"";
        // requestType 1 adds, 2 edits, 3 deletes and 0 lists; each reply carries the resulting
        // rule list.
        JSONObject added = admin.post("/monitor/eye/log/ruleConfig", "{\"requestType\":1," + rule + ",\"logLevel\":\"DEBUG\"}").json();
        JSONObject listed = added.getJSONObject("data").getJSONArray("logRuleVoList").getJSONObject(0);
        assertEquals("enable", listed.getString("enableStatus"));
        // The rule is attributed to the monitor.user property.
        assertEquals(System.getProperty("monitor.user"), listed.getString("updateUser"));
        // Adding a rule publishes an updateTime entry through the config service.
        String told = LoggerRuleMgrService.getEyeConfigService().getAllConfig().get("updateTime");
        assertNotNull(told);
        // Adding a rule with the same name again is refused.
        assertEquals(-1, admin.post("/monitor/eye/log/ruleConfig", "{\"requestType\":1," + rule + "}").json().getIntValue("code"));

        String id = "\"id\":\"" + listed.getString("id") + "\",";
        admin.post("/monitor/eye/log/ruleConfig", "{\"requestType\":2," + id + rule + ",\"logLevel\":\"WARN\"}");
        JSONArray list = admin.post("/monitor/eye/log/ruleConfig", "{\"requestType\":0,\"searchKey\":\"" + name + "\"}").json()
                .getJSONObject("data").getJSONArray("logRuleVoList");
        assertEquals("WARN", list.getJSONObject(0).getString("logLevel"));
        // Deleting by id and then listing by searchKey leaves no match.
        JSONObject deleted = admin.post("/monitor/eye/log/ruleConfig", "{\"requestType\":3," + id + "\"searchKey\":\"" + name + "\"}").json();
        assertEquals(0, deleted.getJSONObject("data").getJSONArray("logRuleVoList").size());

        // A newly created non-admin user may list rules but not add them.
        EyeClient reader = EyeClient.newUser(EyeClient.unique("reader"), "Reader@2026x");
        assertEquals(0, reader.post("/monitor/eye/log/ruleConfig", "{\"requestType\":0}").json().getIntValue("code"));
        assertEquals(-1, reader.post("/monitor/eye/log/ruleConfig", "{\"requestType\":1," + rule + "}").json().getIntValue("code"));
    }
}
