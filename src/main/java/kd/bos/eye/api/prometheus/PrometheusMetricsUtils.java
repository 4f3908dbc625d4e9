/*
 * Renders the Dropwizard metric registry in the Prometheus text format. Every sample is tagged
 * with the application name, instance id and local IP, which are read once when the class loads.
 * writePrometheusMetrics streams gauges and then meters to a Writer entry by entry, while the
 * deprecated getPrometheusMetricsText builds the same output as one String. Each metric name is
 * sanitized the same way, gets a "# TYPE" line, then one labelled sample line. Timers and
 * histograms go through snapshotToText to become summaries with fixed quantiles.
 */
package kd.bos.eye.api.prometheus;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;

import java.io.IOException;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.concurrent.TimeUnit;

import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.util.NetAddressUtils;

public class PrometheusMetricsUtils {
    private static final MetricRegistry METRICS_REGISTRY = MetricSystem.getMetricRegistry();
    private static final String INSTANCE_ID = Instance.getInstanceId();
    private static final String APP_NAME = Instance.getAppName();
    private static final String NEW_LINE = "\n";
    private static final String BLANK = " ";
    private static final String INSTANCE_IP = NetAddressUtils.getLocalIpAddress();
    /**
     * Label values are inserted by String.format without escaping, so a sample reads like
     * name{appName="A",instanceId="I",ip="P"} 42.
     */
    private static final String COMMON_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\"}";
    private static final String QUANTILE_ADDITION_LABEL = "{appName=\"%s\",instanceId=\"%s\",ip=\"%s\",quantile=\"%s\"}";
    private static final String GAUGE_TYPE = "gauge";
    private static final String COUNTER_TYPE = "counter";
    private static final String SUMMARY_TYPE = "summary";
    private static final double HISTOGRAM_FACTOR = 1.0;
    /**
     * Dropwizard timer snapshots hold nanoseconds, so this factor converts to seconds: a median of
     * 2,500,000 ns is written as 0.0025. HISTOGRAM_FACTOR leaves histogram values as recorded.
     */
    private static final double SUMMARY_FACTOR = 1.0 / TimeUnit.SECONDS.toNanos(1);

    private static final String PERCENTILE_50 = "0.5";
    private static final String PERCENTILE_75 = "0.75";
    private static final String PERCENTILE_95 = "0.95";
    private static final String PERCENTILE_98 = "0.98";
    private static final String PERCENTILE_99 = "0.99";
    private static final String PERCENTILE_999 = "0.999";

    /**
     * When this system property is "true", MetricsHandler sends uncompressed output even to
     * clients that accept gzip.
     */
    public static final String MONITOR_METRICS_COMP_DISABLE_KEY = "monitor.metrics.compression.disable";

    public static boolean auth(List<String> authorization) {
        return BizMetricsService.auth(authorization);
    }

    /**
     * 产生Prometheus监控指标文本
     *
     * @return Prometheus监控指标文本
     */

    @Deprecated
    public static String getPrometheusMetricsText() {

        // The registry is queried on each call, so newly registered metrics appear. Gauges come
        // first, then meters, each in the key order of the returned SortedMap, and a final newline
        // ends the block.
        SortedMap<String, Gauge> gauges = METRICS_REGISTRY.getGauges();
        StringBuilder gaugesSb = gaugesToText(gauges);
        SortedMap<String, Meter> meters = METRICS_REGISTRY.getMeters();
        StringBuilder metersSb = metersToText(meters);

        // 添加分隔的换行
        return gaugesSb
                .append(metersSb)
                .append(NEW_LINE)
                .toString();
    }

    /**
     * 产生Prometheus监控指标。
     *
     * @param writer 指标输出目标
     */

    public static void writePrometheusMetrics(Writer writer) throws IOException {

        // Same order and format as getPrometheusMetricsText. Each entry is written as soon as it
        // is built, so only one metric's text is buffered at a time.
        SortedMap<String, Gauge> gauges = METRICS_REGISTRY.getGauges();
        gaugesToStream(writer, gauges);
        SortedMap<String, Meter> meters = METRICS_REGISTRY.getMeters();
        metersToStream(writer, meters);

        // 添加分隔的换行
        writer.write(NEW_LINE);
    }

    /**
     * gauge指标序列化输出。
     *
     * @param gauges gauge指标
     * @return GAUGE字符串
     */
    private static StringBuilder gaugesToText(SortedMap<String, Gauge> gauges) {

        // 处理Gauge类型指标
        StringBuilder metricLines = new StringBuilder();

        for (Map.Entry<String, Gauge> metricEntry : gauges.entrySet()) {
            Object value = metricEntry.getValue().getValue();
            // A gauge whose value is null or fails isNumeric is skipped entirely, including its
            // TYPE line.
            if (!isNumeric(value)) {
                continue;
            }
            // The characters / . ; , : - become underscores and apostrophes are dropped, so
            // "jvm.memory-used" becomes "jvm_memory_used".
            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_");
            metricName = metricName.replaceAll("'", "");

            // TYPE line
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(GAUGE_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    .append(metricEntry.getValue().getValue())
                    .append(NEW_LINE);
        }
        return metricLines;
    }

    private static void gaugesToStream(Writer writer, SortedMap<String, Gauge> gauges) throws IOException {
        // 处理Gauge类型指标

        for (Map.Entry<String, Gauge> metricEntry : gauges.entrySet()) {
            // A fresh builder per entry keeps the buffer limited to one metric.
            StringBuilder metricLines = new StringBuilder();
            Object value = metricEntry.getValue().getValue();
            if (!isNumeric(value)) {
                continue;
            }
            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_");
            metricName = metricName.replaceAll("'", "");

            // TYPE line
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(GAUGE_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    .append(metricEntry.getValue().getValue())
                    .append(NEW_LINE);
            // Nothing is flushed here; flushing and closing are left to the owner of the writer.
            writer.write(metricLines.toString());
        }
    }

    /**
     * counter指标序列化输出，以gauge类型输出。
     *
     * @param counters counter指标序列
     * @return COUNTER字符串
     */
    private static StringBuilder countersToText(SortedMap<String, Counter> counters) {
        // 处理Counter类型指标
        StringBuilder metricLines = new StringBuilder();

        // Counters are written under the gauge TYPE, with their current count as the value.
        for (Map.Entry<String, Counter> metricEntry : counters.entrySet()) {

            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_");

            metricName = metricName.replaceAll("'", "");

            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(GAUGE_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    .append(metricEntry.getValue().getCount())
                    .append(NEW_LINE);

        }

        return metricLines;
    }

    /**
     * meter指标序列化输出。
     *
     * @param meters meter指标序列
     * @return METER字符串
     */
    private static StringBuilder metersToText(SortedMap<String, Meter> meters) {


        // 处理Meters类型指标
        StringBuilder metricLines = new StringBuilder();
        for (Map.Entry<String, Meter> metricEntry : meters.entrySet()) {

            // "_total" is appended during sanitizing, so "http.requests" becomes
            // "http_requests_total". Only the meter's cumulative event count is exported, under
            // the counter TYPE; its rates are not written.
            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_") + "_total";
            metricName = metricName.replaceAll("'", "");

            // TYPE line
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(COUNTER_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    .append(metricEntry.getValue().getCount())
                    .append(NEW_LINE);

        }
        return metricLines;
    }

    private static void metersToStream(Writer writer, SortedMap<String, Meter> meters) throws IOException {


        // 处理Meters类型指标
        for (Map.Entry<String, Meter> metricEntry : meters.entrySet()) {
            StringBuilder metricLines = new StringBuilder();
            // Naming and value follow metersToText exactly, so both output paths produce identical
            // meter lines.
            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_") + "_total";
            metricName = metricName.replaceAll("'", "");

            // TYPE line
            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(COUNTER_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(metricName)
                    .append(String.format(COMMON_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP))
                    .append(BLANK)
                    .append(metricEntry.getValue().getCount())
                    .append(NEW_LINE);
            writer.write(metricLines.toString());
        }

    }

    /**
     * timer指标序列化输出。
     *
     * @param timers timer指标序列
     * @return SUMMARY字符串
     */
    private static StringBuilder timersToText(SortedMap<String, Timer> timers) {
        // 处理Timer类型指标
        StringBuilder metricLines = new StringBuilder();

        // Each timer becomes a summary: its quantiles are scaled to seconds by SUMMARY_FACTOR,
        // while the count stays a plain number of events.
        for (Map.Entry<String, Timer> metricEntry : timers.entrySet()) {

            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_");

            metricName = metricName.replaceAll("'", "");

            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(SUMMARY_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(snapshotToText(
                    metricName,
                    metricEntry.getValue().getSnapshot(),
                    metricEntry.getValue().getCount(),
                    SUMMARY_FACTOR
            ));
        }

        return metricLines;
    }

    /**
     * histogram指标序列化输出
     *
     * @param histograms histograms指标
     * @return HISTOGRAM字符串
     */
    private static StringBuilder histogramToText(SortedMap<String, Histogram> histograms) {
        // 处理Histogram类型指标
        StringBuilder metricLines = new StringBuilder();

        // Histograms use the same summary layout with factor 1.0, so their values keep the units
        // they were recorded in.
        for (Map.Entry<String, Histogram> metricEntry : histograms.entrySet()) {

            String metricName = metricEntry.getKey()
                    .replaceAll("[/.;,:-]", "_");

            metricName = metricName.replaceAll("'", "");

            metricLines.append("# TYPE ").append(metricName).append(BLANK).append(SUMMARY_TYPE).append(NEW_LINE);

            // Metric line
            metricLines.append(snapshotToText(
                    metricName,
                    metricEntry.getValue().getSnapshot(),
                    metricEntry.getValue().getCount(),
                    HISTOGRAM_FACTOR
            ));
        }

        return metricLines;
    }

    /**
     * Writes six quantile lines (0.5, 0.75, 0.95, 0.98, 0.99, 0.999), each value multiplied by
     * factor, then a name_count line with the raw count. The count line has no label set, unlike
     * the quantile lines. All quantiles are read from the single snapshot passed in.
     */
    private static StringBuilder snapshotToText(String metricName, Snapshot snapshot, long count, double factor) {
        StringBuilder metricLine = new StringBuilder();
        metricLine.append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_50))
                // 值乘以换算因子
                .append(BLANK)
                .append(snapshot.getMedian() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_75))
                .append(BLANK)
                .append(snapshot.get75thPercentile() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_95))
                .append(BLANK)
                .append(snapshot.get95thPercentile() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_98))
                .append(BLANK)
                .append(snapshot.get98thPercentile() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_99))
                .append(BLANK)
                .append(snapshot.get99thPercentile() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append(String.format(QUANTILE_ADDITION_LABEL, APP_NAME, INSTANCE_ID, INSTANCE_IP, PERCENTILE_999))
                .append(BLANK)
                .append(snapshot.get999thPercentile() * factor)
                .append(NEW_LINE)
                .append(metricName)
                .append("_count")
                .append(BLANK)
                .append(count)
                .append(NEW_LINE);
        return metricLine;
    }

    /**
     * Accepts any Number, and strings of an optional minus, digits and an optional fractional
     * part. For example, "-12.5" passes, while "1e3", "+3", ".5" and "NaN" fail, as do booleans
     * and other objects.
     */
    private static boolean isNumeric(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj instanceof Number) {
            return true;
        } else if (obj instanceof String) {
            String str = (String) obj;
            // 判断是否可以将字符串解析为数字
            return str.matches("-?\\d+(\\.\\d+)?"); // 支持正负整数和小数
        }

        return false;
    }
}
