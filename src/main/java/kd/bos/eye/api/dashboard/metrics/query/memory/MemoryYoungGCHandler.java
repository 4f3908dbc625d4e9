/*
 * Builds the young-GC table for the memory dashboard: for each instance in the requested time
 * range, it reports how many PS-Scavenge collections happened and the average milliseconds per
 * collection. query either hands off to queryFromCK when ClickhouseQueryHelper reports a
 * ClickHouse store, or runs an Elasticsearch terms aggregation per instance. Both paths take the
 * spread between the max and min of the cumulative count and time counters, wrap the values in
 * HTML spans, and store rows under 1-based position keys with the same four-column legend. A
 * failure is logged, and whatever rows were built before it are returned.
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
 * Each row it produces holds four cells, in the same order as the legend from getTableLend.
 */
public class MemoryYoungGCHandler implements IMetricsData {

    private final static Log log = LogFactory.getLog(MemoryYoungGCHandler.class);


    /**
     * 时间字段 字段
     */
    private static final String TIMESTAMP = "timestamp";
    /**
     * 实例Key
     */
    private final static String INSTANCE_KEY = "instanceId";
    /**
     * Key read from the extension parameters to filter by application.
     */
    private final static String APPNAME_KEY = "appName";
    /**
     * 整型Key
     */
    private final static String PERCENT_INTEGER_KEY = "percent";
    /**
     * 单位字段
     */
    private final static String UNIT_TEXT = "unit";

    /**
     * 表格样式模板
     */
    private final static String TABLE_TD_TMP = "<span style='color:red;'>value</span>";

    private final static String TABLE_TD_TMP_TIME = "<span style='color:red;'>value\u6beb\u79d2</span>";



    /**
     * 表格样式模板value
     */
    private final static String TABLE_TD_TMP_KEY = "value";

    /**
     * 0
     */
    private final static String ZERO_KEY = "0";

    /**
     * 1
     */
    private final static String ONE_KEY = "1";


    /**
     * html标签
     */
    private final static String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    /**
     * 获取table标头
     */
    private static List<String> getTableLend() {
        // Column titles, in the same order as the four cells added to each row: app name,
        // instance, count and average duration.
        final String lend_appName = LangRes.get("MemoryYoungGCHandler_0", "App Name");
        final String lend_instance = LangRes.get("MemoryYoungGCHandler_1", "Instance");
        final String lend_times = LangRes.get("MemoryYoungGCHandler_2", "Times");
        final String lend_dur = LangRes.get("MemoryYoungGCHandler_4", "Average Duration");
        return Arrays.asList(lend_appName, lend_instance, lend_times, lend_dur);
    }

    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        // The ClickHouse check comes first, so the Elasticsearch code below runs only when it is
        // false.
        if(ClickhouseQueryHelper.isFromCK()) {
            return queryFromCK(parameter);
        }
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();
        try {
            // An empty or missing appName or instanceId adds no filter, so every application or
            // instance in the range is included.
            String appName = parameter.getExtensionParameter().get(APPNAME_KEY);
            String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);
            MetricsCondition condition = new MetricsCondition();
            if(StringUtils.isNotEmpty(appName))
                condition.setAppName(appName);
            if(StringUtils.isNotEmpty(instanceId))
                condition.setInstanceId(instanceId);

            condition.setMetrics("kd.metrics.jvm.gc.PS-Scavenge.count");
            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.gc.PS-Scavenge.count");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add(INSTANCE_KEY);

            // Page size 0 here and size(0) on the source builder below mean no hits are returned;
            // only the aggregations are read.
            condition.setIncludeFieldsResult(includes.toArray(new String[includes.size()]));
            condition.setPageSize(0);
            Date startDate = condition.stringToDate(start);
            condition.setStart(startDate);
            Date endDate = condition.stringToDate(end);
            condition.setEnd(endDate);
            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);
            // One bucket per instance id, capped at 10000 buckets; each bucket becomes one table
            // row.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("youngGC").field("instanceId.keyword");
            termsBuilder.size(10000);
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();

            // The count and time fields are cumulative counters, so max minus min over the window
            // gives the collections and milliseconds spent in it. Example: count 120 to 150 and
            // time 2400 to 3000 give 30 collections, averaging 600 / 30 = 20.
            MaxAggregationBuilder maxCount = AggregationBuilders.max("maxCount").field("kd.metrics.jvm.gc.PS-Scavenge.count");
            MinAggregationBuilder minCount = AggregationBuilders.min("minCount").field("kd.metrics.jvm.gc.PS-Scavenge.count");
            MinAggregationBuilder minTime = AggregationBuilders.min("minTime").field("kd.metrics.jvm.gc.PS-Scavenge.time");
            MaxAggregationBuilder maxTime = AggregationBuilders.max("maxTime").field("kd.metrics.jvm.gc.PS-Scavenge.time");

            builderSub.addAggregator(maxCount);
            builderSub.addAggregator(minCount);
            builderSub.addAggregator(minTime);
            builderSub.addAggregator(maxTime);

            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);
            SearchResponse response = esDao.queryMetricsRange(condition,sourceBuilder);
            // A missing aggregation throws here and is caught below, which leaves an empty table.
            Terms t = response.getAggregations().get("youngGC");
            // Row number, used as the yData key; it follows bucket order.
            int i = 1;
            for(Terms.Bucket bucket :t.getBuckets()) {
                String instId = bucket.getKeyAsString();
                // The app name is the instance id up to its last hyphen, e.g. "order-svc-3" gives
                // "order-svc". An id with no hyphen makes substring throw, and the catch below
                // ends the loop with only the earlier rows.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                double minCountVal = ((ParsedMin)maps.get("minCount")).value();
                double maxCountVal = ((ParsedMax)maps.get("maxCount")).value();
                double maxTimeVal = ((ParsedMax)maps.get("maxTime")).value();
                double minTimeVal = ((ParsedMin)maps.get("minTime")).value();
                // Values are rounded to int before subtracting, so the count and time differences
                // are whole numbers.
                int minCountValInt = (int) Math.round(minCountVal);
                int maxCountValInt = (int) Math.round(maxCountVal);
                int maxTimeValInt = (int) Math.round(maxTimeVal);
                int minTimeValInt = (int) Math.round(minTimeVal);
                int timeInterval = maxTimeValInt - minTimeValInt;
                List<Object> list = new ArrayList<>();
                // Both placeholders in TIP_HTML are replaced, so the tooltip title and the visible
                // text show the same value.
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));
                String countStr = String.valueOf(maxCountValInt - minCountValInt);
                String avgTimeStr = ZERO_KEY;
                // A zero count is compared as the string "0" to avoid dividing by zero; the
                // average is then shown as 0.
                if(ZERO_KEY.equals(countStr)) {
                    avgTimeStr = ZERO_KEY;
                }else {
                    // Integer division truncates, e.g. 610 ms over 30 collections shows 20.
                    avgTimeStr = String.valueOf(timeInterval / (maxCountValInt - minCountValInt));
                }
                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY,countStr);
                String td3 = getTableTdTmpTime().replaceAll(TABLE_TD_TMP_KEY, avgTimeStr);
                list.add(td2);
                list.add(td3);
                // A HashMap keeps no order, so the numeric string key is the only record of row
                // order.
                yData.put(String.valueOf(i), list);
                i++;
            }
        } catch (Exception e) {
            // Only the message is logged; yData still holds the rows added before the failure.
            log.error("Count youngGC query error={}", e.getMessage());
        }
        // The legend is set even after a failure, so the caller always gets the column headers.
        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }

    private static String getTableTdTmpTime() {
        // Built on each call, so the unit text comes from LangRes at query time; "value" is the
        // placeholder later replaced by the average.
        return "<span style='color:red;'>" + TABLE_TD_TMP_KEY + " " + LangRes.get("MemoryFullGCHandler_5","milliseconds") + "</span>";
    }

    /**
     * ClickHouse version of query. The table name comes from a system property, falling back to
     * the cluster name plus a fixed suffix. The rows and the legend have the same shape as in the
     * Elasticsearch path.
     */
    public BaseChartData queryFromCK(BaseQueryParameter parameter) {
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();

        //获取CK表名称
        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table", Instance.getClusterName() + "_apm_metrics_target");
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        Date startTime = ClickhouseQueryHelper.stringToDate(start);
        // An empty end time means the range runs up to now.
        Date endTime = StringUtils.isEmpty(end) ? new Date() : ClickhouseQueryHelper.stringToDate(end);
        String appName = parameter.getExtensionParameter().get(APPNAME_KEY);
        String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);

        // 构造SQL查询语句
        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append(INSTANCE_KEY + ", ")
                .append("min(kd_metrics_jvm_gc_PS_Scavenge_count) as minCount, ")
                .append("max(kd_metrics_jvm_gc_PS_Scavenge_count) as maxCount, ")
                .append("min(kd_metrics_jvm_gc_PS_Scavenge_time) as minTime, ")
                .append("max(kd_metrics_jvm_gc_PS_Scavenge_time) as maxTime ")
                .append("FROM ").append(tableName)
                .append(" WHERE timestamp BETWEEN '").append(startTime.getTime()).append("' AND '").append(endTime.getTime()).append("' ");

        // 添加查询参数
        List<Object> params = new ArrayList<>();
        // Filter values are bound as placeholders. params is kept in the same order as the "?"
        // marks so the loop below can bind them by position.
        if (StringUtils.isNotEmpty(appName)) {
            sql.append("AND appName = ? ");
            params.add(appName);
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            sql.append("AND instanceId = ? ");
            params.add(instanceId);
        }
        // One row per instance, busiest instances first by maxCount, at most 1000 rows.
        sql.append("GROUP BY instanceId ")
                .append("ORDER BY maxCount DESC ")
                .append("LIMIT 1000");
        log.debug("Count youngGC query sql={}", sql.toString());
        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        // Try-with-resources closes the statement and the connection even when the query fails.
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
                PreparedStatement statement = connection.prepareStatement(sql.toString())) {

            // 设置查询参数
            for (int i = 0; i < params.size(); i++) {
                // JDBC parameter indexes start at 1, hence i + 1.
                statement.setObject(i + 1, params.get(i));
            }

            // 执行查询
            try (ResultSet resultSet = statement.executeQuery()) {
                int i = 1;
                while (resultSet.next()) {
                    String instId = resultSet.getString(INSTANCE_KEY);
                    // Same hyphen rule as the Elasticsearch path; an id without a hyphen throws
                    // and ends the loop with only the earlier rows.
                    String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                    // Aggregates are read as int, and a SQL NULL reads as 0 under JDBC getInt.
                    int minCountVal = resultSet.getInt("minCount");
                    int maxCountVal = resultSet.getInt("maxCount");
                    int maxTimeVal = resultSet.getInt("maxTime");
                    int minTimeVal = resultSet.getInt("minTime");
                    int timeInterval = maxTimeVal - minTimeVal;
                    int countDiff = maxCountVal - minCountVal;
                    // A zero count difference shows an average of 0; otherwise integer division
                    // truncates the milliseconds per collection.
                    String avgTimeStr = countDiff == 0 ? ZERO_KEY : String.valueOf(timeInterval / countDiff);
                    List<Object> list = new ArrayList<>();
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY, appNameVal));
                    list.add(TIP_HTML.replaceAll(INSTANCE_KEY, instId));
                    list.add(TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, String.valueOf(countDiff)));
                    list.add(getTableTdTmpTime().replaceAll(TABLE_TD_TMP_KEY, avgTimeStr));
                    yData.put(String.valueOf(i), list);
                    i++;
                }
            }
        } catch (Exception e) {
            // Connection, SQL and parsing errors all end here; the table keeps any rows already
            // built.
            log.error("Count youngGC query error={}", e.getMessage());
        }

        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }
}
