/*
 * Builds a table of full garbage collections per JVM instance over a requested time range: app
 * name, instance, how many PS-MarkSweep collections ran, and their average duration in
 * milliseconds. query dispatches to queryFromCK when ClickhouseQueryHelper selects ClickHouse, and
 * otherwise runs an Elasticsearch terms aggregation keyed by instance. Both paths take the min and
 * max of the cumulative collection count and time per instance. They use the differences as that
 * range's collection count and total time. Each row becomes a list of HTML spans stored under keys
 * "1", "2", ... in an ExtChartData, whose legend comes from getTableLend.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IMetricsEsDaoImpl;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.aggregations.Aggregation;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.AggregatorFactories;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.aggregations.bucket.terms.TermsAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.MaxAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.aggregations.metrics.min.MinAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.min.ParsedMin;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * java全局fullGC次数统计，执行一次耗时
 */
public class MemoryFullGCHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);


    /**
     * 索引时间戳字段
     */
    private static final String TIMESTAMP = "timestamp";

    /**
     * 索引instance字段
     */
    private static final String INSTANCE_KEY = "instanceId";

    /**
     * app名称
     */
    private static final String APPNAME_KEY = "appName";

    /**
     * 返回值，整数位
     */
    private static final String PERCENT_INTEGER_KEY = "percent";

    /**
     * 单位描述，Unit(N INSTANCE)
     */
    private static final String UNIT_TEXT = "unit";

    /**
     * Cell template in which the word value is swapped for a number by replaceAll. That call
     * treats $ and \ in the replacement string specially.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>value</span>";

    private static final String TABLE_TD_TMP_KEY = "value";

    private static final String ZERO_KEY = "0";

    private static final String ONE_KEY = "1";

    /**
     * Both the title attribute and the visible text contain instanceId, so one replaceAll fills
     * both with the same value.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    /**
     * Column titles are localized with English defaults. Their order matches the entries each row
     * gets: app name, instance, count, average duration.
     */
    private static List<String> getTableLend() {
        String lend0 = LangRes.get("MemoryFullGCHandler_0", "App Name");
        String lend1 = LangRes.get("MemoryFullGCHandler_1", "Instance");
        String lend2 = LangRes.get("MemoryFullGCHandler_2", "Times");
        String lend4 = LangRes.get("MemoryFullGCHandler_4", "Average Duration");
        return Arrays.asList(lend0, lend1, lend2, lend4);
    }

    /**
     * Built on each call so the localized millisecond label is looked up each time. It uses the
     * same value placeholder as TABLE_TD_TMP.
     */
    private static String getTableTdTmpTime() {
        return "<span style='color:red;'>value " + LangRes.get("MemoryFullGCHandler_5", "milliseconds") + "</span>";
    }

    /**
     * Both branches return an ExtChartData with yData and the legend set. Errors are logged and
     * keep only the rows built before the failure.
     */
    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        if (ClickhouseQueryHelper.isFromCK()) {
            return queryFromCK(parameter);
        }
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();
        try {
            String appName = parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);
            MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)) {
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)) {
                condition.setInstanceId(instanceId);
            }
            condition.setMetrics("kd.metrics.jvm.gc.PS-MarkSweep.count");
            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.gc.PS-MarkSweep.count");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add(INSTANCE_KEY);
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            // Only aggregations are needed, not documents, and sourceBuilder.size(0) below asks
            // the same of the search itself.
            condition.setPageSize(0);
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            // One bucket per instanceId.keyword value, up to 10000 instances.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("fullGC").field("instanceId.keyword");
            termsBuilder.size(10000);
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            // The count and time fields are cumulative counters. Their min and max within a bucket
            // therefore bracket the collections that happened in the range.
            MaxAggregationBuilder maxCount = AggregationBuilders.max("maxCount").field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MinAggregationBuilder minCount = AggregationBuilders.min("minCount").field("kd.metrics.jvm.gc.PS-MarkSweep.count");
            MinAggregationBuilder minTime = AggregationBuilders.min("minTime").field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            MaxAggregationBuilder maxTime = AggregationBuilders.max("maxTime").field("kd.metrics.jvm.gc.PS-MarkSweep.time");
            builderSub.addAggregator(maxCount);
            builderSub.addAggregator(minCount);
            builderSub.addAggregator(minTime);
            builderSub.addAggregator(maxTime);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);
            Terms terms = response.getAggregations().get("fullGC");
            int i = 1;
            // Row keys start at 1 and follow bucket order. yData is a HashMap, so row order is
            // carried only by these keys.
            for (Terms.Bucket bucket : terms.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // App name is the instanceId up to its last hyphen, so myapp-node-2 gives
                // myapp-node. An id with no hyphen makes substring(0, -1) throw, and the catch
                // ends the loop with later buckets dropped.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                double minCountVal = ((ParsedMin) maps.get("minCount")).value();
                double maxCountVal = ((ParsedMax) maps.get("maxCount")).value();
                double maxTimeVal = ((ParsedMax) maps.get("maxTime")).value();
                double minTimeVal = ((ParsedMin) maps.get("minTime")).value();
                // Aggregates come back as doubles and are rounded to ints before the differences
                // are taken.
                int minCountValInt = (int) Math.round(minCountVal);
                int maxCountValInt = (int) Math.round(maxCountVal);
                int maxTimeValInt = (int) Math.round(maxTimeVal);
                int minTimeValInt = (int) Math.round(minTimeVal);
                int timeInterval = maxTimeValInt - minTimeValInt;
                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll("instanceId", appNameVal));
                list.add(TIP_HTML.replaceAll("instanceId", instId));
                // Example: a count going from 12 to 15 and a time going from 900 to 1200 give 3
                // collections, and 300 / 3 = 100 ms. Integer division drops any remainder.
                String countStr = String.valueOf(maxCountValInt - minCountValInt);
                String avgTimeStr = ZERO_KEY;
                // A zero count would divide by zero, so the average is shown as 0 instead.
                if ("0".equals(countStr)) {
                    avgTimeStr = ZERO_KEY;
                } else {
                    avgTimeStr = String.valueOf(timeInterval / (maxCountValInt - minCountValInt));
                }


                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                String td4 = getTableTdTmpTime().replaceAll(TABLE_TD_TMP_KEY, avgTimeStr);
                list.add(td2);
                list.add(td4);
                yData.put(String.valueOf(i), list);
                i++;
            }
        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }
        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }

    /**
     * ClickHouse does the per-instance min and max here. Rows come back sorted by the highest
     * cumulative count and capped at 1000 instances. The table name comes from
     * apm.gov.storage.ck.metrics.table, with the cluster name plus _apm_metrics_target as the
     * default.
     */
    public BaseChartData queryFromCK(BaseQueryParameter parameter) {
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();
        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
                Instance.getClusterName() + "_apm_metrics_target");
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        Date startTime = ClickhouseQueryHelper.stringToDate(start);
        // An empty end time means up to now. The start time has no such fallback.
        Date endTime = StringUtils.isEmpty(end) ? new Date() : ClickhouseQueryHelper.stringToDate(end);
        String appName = parameter.getExtensionParameter().get(APPNAME_KEY);
        String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);

        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("instanceId, ")
                .append("min(kd_metrics_jvm_gc_PS_MarkSweep_count) as minCount, ")
                .append("max(kd_metrics_jvm_gc_PS_MarkSweep_count) as maxCount, ")
                .append("min(kd_metrics_jvm_gc_PS_MarkSweep_time) as minTime, ")
                .append("max(kd_metrics_jvm_gc_PS_MarkSweep_time) as maxTime ")
                .append("FROM ").append(tableName);
            // Range bounds are inlined as quoted epoch-millisecond strings. Only appName and
            // instanceId use placeholders, bound in the order appended, appName first.
            sql.append(" WHERE timestamp BETWEEN '").append(startTime.getTime())
                    .append("' AND '").append(endTime.getTime()).append("' ");
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotEmpty(appName)) {
            sql.append("AND appName = ? ");
            params.add(appName);
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            sql.append("AND instanceId = ? ");
            params.add(instanceId);
        }

        sql.append("GROUP BY instanceId ")
                .append("ORDER BY maxCount DESC ")
                .append("LIMIT 1000");

        log.debug("Count fullGC query sql={}", sql.toString());
        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
                PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                int i = 1;
                while (resultSet.next()) {
                    String instId = resultSet.getString("instanceId");
                    // Same last-hyphen rule as the Elasticsearch path. A failure here ends the
                    // loop and keeps the rows already added.
                    String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                    // getInt returns 0 for NULL aggregates, so an instance without counter values
                    // shows a count of 0 and an average of 0.
                    int minCountVal = resultSet.getInt("minCount");
                    int maxCountVal = resultSet.getInt("maxCount");
                    int maxTimeVal = resultSet.getInt("maxTime");
                    int minTimeVal = resultSet.getInt("minTime");
                    int timeInterval = maxTimeVal - minTimeVal;
                    int countDiff = maxCountVal - minCountVal;
                    // Same zero guard and integer average as the Elasticsearch path, computed on
                    // the difference held once in countDiff.
                    String avgTimeStr = countDiff == 0 ? ZERO_KEY : String.valueOf(timeInterval / countDiff);
                    List<Object> list = new ArrayList<>();
                    list.add(TIP_HTML.replaceAll("instanceId", appNameVal));
                    list.add(TIP_HTML.replaceAll("instanceId", instId));
                    list.add(TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, String.valueOf(countDiff)));
                    list.add(getTableTdTmpTime().replaceAll(TABLE_TD_TMP_KEY, avgTimeStr));
                    yData.put(String.valueOf(i), list);
                    i++;
                }
            }
        } catch (Exception e) {
            log.error("Count fullGC query error={}", e.getMessage());
        }
        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }
}
