/*
 * Exercises the alarm endpoints under one admin path and the alarm record task that turns this
 * node's metrics into alarm records. Configs are saved over HTTP and then polled on
 * AlarmConfigManager until the node holds them. The record test registers its own gauge and runs
 * AlarmRecordTask by hand, changing the gauge between runs and toggling system properties. It then
 * reads the resulting records through the list and query routes. Each finally block clears the
 * properties, removes the gauge, and deletes the records and the config, so a later run starts
 * with no records for its unique names.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.codahale.metrics.Gauge;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.alarm.AlarmConfigManager;
import kd.bos.eye.api.alarm.record.task.AlarmRecordTask;
import kd.bos.metric.MetricSystem;

/**
 * Alarm configurations, the alarm task that checks them against this node's metrics, and the alarm
 * records it writes.
 */
class AlarmJobsTest {
    private static final String PATH = "/monitor/eye/alarm/";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Posts the body serialised by fastjson to PATH plus the route and parses the reply, so
     * "config/save" reaches /monitor/eye/alarm/config/save. An empty string body is sent as a JSON
     * string literal, not as an empty request.
     */
    private static JSONObject call(String route, Object body) throws Exception {
        return EyeClient.admin().post(PATH + route, JSON.toJSONString(body)).json();
    }

    /**
     * Checks up to 100 times, 100 ms apart (about 10 s), whether the node's config list contains
     * the id. It stops once presence matches expected, then checks one last time. The same helper
     * therefore waits for a config to arrive (true) or to disappear (false).
     */
    private static boolean known(String id, boolean expected) throws InterruptedException {
        for (int i = 0; i < 100 && AlarmConfigManager.getAlarmConfigs().stream().anyMatch(c -> id.equals(c.getId())) != expected; i++) {
            Thread.sleep(100);
        }
        return AlarmConfigManager.getAlarmConfigs().stream().anyMatch(c -> id.equals(c.getId())) == expected;
    }

    /**
     * Every config built here is enabled; the threshold goes in as an int but is read back as a
     * double.
     */
    private static JSONObject config(String name, String metric, String operator, int threshold, String level) {
        JSONObject config = new JSONObject();
        config.put("name", name);
        config.put("metric", metric);
        config.put("operator", operator);
        config.put("threshold", threshold);
        config.put("level", level);
        config.put("enable", true);
        return config;
    }

    @Test
    void configsAreSavedListedAndDeletedAndReachTheNodes() throws Exception {
        String name = EyeClient.unique("alarm-cfg");
        JSONObject config = config(name, "kd.metrics.api.avgRt", ">", 500, "SERIOUS");
        // A save without an id creates a config and returns its new id in "data".
        String id = call("config/save", config).getString("data");
        assertTrue(known(id, true), "the config centre hands the new config to this node");

        // With the id present, the same save updates the existing config instead of creating a
        // second one, which is why the list by name still has the edited entry first.
        config.put("id", id);
        config.put("threshold", 800);
        assertEquals(0, call("config/save", config).getIntValue("code"));
        assertEquals(800.0, call("config/list", Collections.singletonMap("name", name)).getJSONArray("data").getJSONObject(0).getDoubleValue("threshold"));
        config.put("level", "HIGH");
        // "HIGH" is outside the allowed levels, so the save is refused and the message is compared
        // word for word.
        assertEquals("The level must be one of [LOW, SERIOUS, DISASTER]", call("config/save", config).getString("msg"));
        // Delete with no id in the query is refused with code -1.
        assertEquals(-1, call("config/delete", "").getIntValue("code"));
        assertEquals(0, call("config/delete?id=" + id, "").getIntValue("code"));
        assertTrue(call("config/list", Collections.singletonMap("name", name)).getJSONArray("data").isEmpty());
        assertTrue(known(id, false));
    }

    @Test
    void theTaskOpensAndRecoversRecordsThatAreListedFilteredAndDeleted() throws Exception {
        String metric = EyeClient.unique("alarm.test.queue");
        // The AtomicInteger backs the gauge, so the test can move the metric between task runs; 12
        // starts above the threshold of 10.
        AtomicInteger value = new AtomicInteger(12);
        MetricSystem.registerGauge(metric, value::get);
        String name = EyeClient.unique("alarm-rec");
        String configId = call("config/save", config(name, metric, ">=", 10, "DISASTER")).getString("data");
        assertTrue(known(configId, true));
        JSONObject query = new JSONObject();
        query.put("alarmConfigName", name);
        query.put("page", 1);
        query.put("size", 10);
        try {
            // ALARM_ENABLE_KEY is not set yet, so a run with the metric over threshold still
            // writes no record.
            new AlarmRecordTask().run();
            assertEquals(0, call("record/list", query).getJSONObject("data").getIntValue("total"), "alarms are off by default");

            System.setProperty(AlarmRecordTask.ALARM_ENABLE_KEY, "true");
            System.setProperty("gov.reporter.apimetric.interval", "0");
            // The disaster counter is read before the runs, so only the increase is checked and
            // counts left by earlier runs don't matter.
            long disasters = gauge("kd.metrics.alarm.count.disaster");
            // Two runs while the value stays at 12 must give one record and raise the counter by
            // exactly one, not two.
            new AlarmRecordTask().run();
            new AlarmRecordTask().run();
            JSONObject page = call("record/list", query).getJSONObject("data");
            assertEquals(1, page.getIntValue("total"), "one record while the alarm lasts");
            JSONObject record = page.getJSONArray("recordList").getJSONObject(0);
            // The four fields are joined with spaces; content reads "metric = value (operator
            // threshold)", here "= 12.0 (>= 10.0)".
            assertEquals("ALARM DISASTER monitor-1 " + metric + " = 12.0 (>= 10.0)", record.getString("state") + " " + record.getString("level")
                    + " " + record.getString("ip") + " " + record.getString("content"));
            assertEquals(disasters + 1, gauge("kd.metrics.alarm.count.disaster"));

            // Dropping to 3 recovers the open alarm, and raising to 10 meets ">= 10" again, so a
            // second record opens. That leaves two records: the recovered one and a new alarm.
            value.set(3);
            new AlarmRecordTask().run();
            value.set(10);
            new AlarmRecordTask().run();
            query.put("state", "RECOVERED");
            query.put("alarmTime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
            // Only the first record is RECOVERED today, so the query finds one row and it has the
            // original id.
            JSONObject recovered = call("record/query", query).getJSONObject("data");
            assertEquals(1, recovered.getIntValue("total"));
            assertEquals(record.getString("id"), recovered.getJSONArray("recordList").getJSONObject(0).getString("id"));
            query.remove("state");
            // With one row per page, page 2 holds the original record and the total is 2, so the
            // list puts the newer alarm first.
            query.put("size", 1);
            query.put("page", 2);
            JSONObject second = call("record/list", query).getJSONObject("data");
            assertEquals(record.getString("id") + " of 2", second.getJSONArray("recordList").getJSONObject(0).getString("id") + " of " + second.getIntValue("total"));
            query.put("alarmTime", "2001-01-01");
            assertEquals(0, call("record/list", query).getJSONObject("data").getIntValue("total"));
            // Lower-case "alarm" is not accepted as a state and the request is intercepted; an
            // unknown route under record/ answers code -1.
            query.put("state", "alarm");
            assertEquals("Illegal request, intercepted", call("record/list", query).getString("msg"));
            assertEquals(-1, call("record/other", query).getIntValue("code"));
        } finally {
            System.clearProperty(AlarmRecordTask.ALARM_ENABLE_KEY);
            System.clearProperty("gov.reporter.apimetric.interval");
            MetricSystem.remove(metric);
            query.remove("state");
            query.remove("alarmTime");
            query.put("size", 10);
            query.put("page", 1);
            // Lists page 1 with size 10, which covers both records made here, and deletes each by
            // id before removing the config.
            for (Object row : call("record/list", query).getJSONObject("data").getJSONArray("recordList")) {
                assertEquals(0, call("record/delete?id=" + ((JSONObject) row).getString("id"), "").getIntValue("code"));
            }
            call("config/delete?id=" + configId, "");
        }
        assertEquals(0, call("record/list", query).getJSONObject("data").getIntValue("total"));
    }

    @SuppressWarnings("unchecked")
    private static long gauge(String name) throws Exception {
        for (int i = 0; i < 100 && !MetricSystem.getMetricRegistry().getGauges().containsKey(name); i++) {
            Thread.sleep(100);
        }
        return ((Gauge<Number>) MetricSystem.getMetricRegistry().getGauges().get(name)).getValue().longValue();
    }
}
