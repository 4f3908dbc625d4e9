/*
 * Builds the chart list of the metric page from a static JSON resource, adds one chart made at
 * request time from the platform MBean server, and writes the list as UTF-8 JSON. queryNames,
 * chart, series and writeCharts are package-level helpers that ConnectPoolChartJsonHandler reuses,
 * so both handlers give charts of the same shape.
 */
package kd.bos.eye.api.jmx.chart;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

import org.apache.commons.io.IOUtils;

/**
 * The charts of the metric page (/eye/metric), which reads each series through Jolokia: the JVM
 * charts of classpath bos-monitor/jmx/charts.json and one chart of the collection counts of this
 * JVM's garbage collectors. A chart is {title, unit, series: [{name, mbean, attribute, path?}]}.
 */
public class ChartJsonHandler implements HttpHandler {
    private static final String CHARTS = "/bos-monitor/jmx/charts.json";

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONArray charts;
        // A missing resource gives an empty list rather than an error, so the page still gets the
        // GC chart; try-with-resources closes the stream.
        try (InputStream in = ChartJsonHandler.class.getResourceAsStream(CHARTS)) {
            charts = in == null ? new JSONArray() : JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
        JSONArray gcSeries = new JSONArray();
        for (ObjectName collector : queryNames("java.lang:type=GarbageCollector,*")) {
            gcSeries.add(series(collector.getKeyProperty("name"), collector, "CollectionCount"));
        }
        // With no collector MBeans no empty chart is added; the GC chart always comes after the
        // charts of the file.
        if (!gcSeries.isEmpty()) {
            charts.add(chart("GC count", "", gcSeries));
        }
        writeCharts(exchange, charts);
    }

    static Set<ObjectName> queryNames(String pattern) {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        try {
            // The TreeSet sorts the names in ObjectName's natural order, so the series come out in
            // the same order on every request.
            return new TreeSet<>(server.queryNames(new ObjectName(pattern), null));
        } catch (MalformedObjectNameException e) {
            // Every pattern passed here is a constant, so this only turns the checked exception
            // into an unchecked one.
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject chart(String title, String unit, JSONArray series) {
        // true makes the fastjson object keep insertion order, so the keys print as title, unit,
        // series.
        JSONObject chart = new JSONObject(true);
        chart.put("title", title);
        chart.put("unit", unit);
        chart.put("series", series);
        return chart;
    }

    static JSONObject series(String name, ObjectName mbean, String attribute) {
        JSONObject series = new JSONObject(true);
        series.put("name", name);
        // The canonical name lists its keys in lexical order, so the same MBean always prints as
        // the same string.
        series.put("mbean", mbean.getCanonicalName());
        series.put("attribute", attribute);
        return series;
    }

    static void writeCharts(HttpExchange exchange, JSONArray charts) throws IOException {
        byte[] bytes = charts.toJSONString().getBytes(StandardCharsets.UTF_8);
        try {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
            // The length is known beforehand, so the reply has a fixed Content-Length; the close
            // in finally ends the exchange even when the write fails.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }
}
