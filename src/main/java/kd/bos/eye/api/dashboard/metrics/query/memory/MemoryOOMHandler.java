/*
 * Builds an OOM table that lists, per instance, its app name, instance id and summed OOM count
 * over the request's time range. The data comes from Elasticsearch or, when
 * ClickhouseQueryHelper.isFromCK() holds, from ClickHouse via queryFromCK. Both paths apply the
 * optional app name and instance id filters from the extension parameters and group by instance
 * id. They emit rows keyed "1", "2", … in result order into an ExtChartData whose legend comes
 * from getTableLend. Each row holds three HTML cells, and the app name is the instance id up to
 * its last "-". Errors are logged and any rows already built are still returned.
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
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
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
import org.elasticsearch.search.aggregations.metrics.sum.ParsedSum;
import org.elasticsearch.search.aggregations.metrics.sum.SumAggregationBuilder;
import org.elasticsearch.search.builder.SearchSourceBuilder;

public class MemoryOOMHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryFullGCHandler.class);



    private static final String TIMESTAMP = "timestamp";


    private static final String INSTANCE_KEY = "instanceId";
    private static final String APPNAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";


    /**
     * Red span for the count cell; "value" occurs once and is replaced with the count.
     */
    private static final String TABLE_TD_TMP = "<span style='color:red;'>" + "value" + "</span>";
    private static final String TABLE_TD_TMP_KEY = "value";

    /**
     * replaceAll swaps both occurrences of "instanceId", so the title attribute and the visible
     * text carry the same value; because the replacement is a pattern replacement, a "$" or "\" in
     * the value is treated specially.
     */
    private static final String TIP_HTML = "<span title='instanceId' style='cursor:pointer;'>instanceId</span>";

    /**
     * Column headers are localised through LangRes with English fallbacks, in the same order as
     * the three cells of each row.
     */
    private static List<String> getTableLend() {
        String lend0 = LangRes.get("MemoryOOMHandler_0", "App Name");
        String lend1 = LangRes.get("MemoryOOMHandler_1", "Instance");
        String lend2 = LangRes.get("MemoryOOMHandler_2", "OOM Times");
        return Arrays.asList(lend0, lend1, lend2);
    }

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

            // Filters are set only when non-empty, so an empty value covers all apps or instances.
            MetricsCondition condition = new MetricsCondition();
            if (StringUtils.isNotEmpty(appName)){
                condition.setAppName(appName);
            }
            if (StringUtils.isNotEmpty(instanceId)){
                condition.setInstanceId(instanceId);
            }

            condition.setMetrics("kd.metrics.jvm.oom");
            List<String> includes = new ArrayList<>(4);
            includes.add("kd.metrics.jvm.oom");
            includes.add(TIMESTAMP);
            includes.add("ip");
            includes.add("instanceId");

            String[] includeFieldsResult = includes.toArray(new String[includes.size()]);

            condition.setIncludeFieldsResult(includeFieldsResult);

            condition.setPageSize(0);

            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));

            IMetricsEsDao esDao = new IMetricsEsDaoImpl();
            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // No hits are fetched; only the aggregation result is read.
            sourceBuilder.size(0);
            sourceBuilder.trackTotalHits(true);

            // One bucket per instance id, up to 10000 buckets, each with a "count" sum of the OOM
            // metric; the names "oom" and "count" must match the lookups on the response.
            TermsAggregationBuilder termsBuilder = AggregationBuilders.terms("oom");
            termsBuilder.field("instanceId.keyword");
            termsBuilder.size(10000);

            SumAggregationBuilder sumAggregationBuilder = AggregationBuilders.sum("count").field("kd.metrics.jvm.oom");
            AggregatorFactories.Builder builderSub = AggregatorFactories.builder();
            builderSub.addAggregator(sumAggregationBuilder);
            termsBuilder.subAggregations(builderSub);
            sourceBuilder.aggregation(termsBuilder);


            SearchResponse response = esDao.queryMetricsRange(condition, sourceBuilder);
            Terms terms = response.getAggregations().get("oom");
            int i = 1;
            for(Terms.Bucket bucket: terms.getBuckets()){
                String instId  = bucket.getKeyAsString();
                // Instance ids are expected to contain "-": "app-01" yields "app", but an id
                // without one makes lastIndexOf return -1 and substring throw, which ends the loop
                // and keeps the rows built so far.
                String appNameVal = instId.substring(0, instId.lastIndexOf("-"));

                Map<String, Aggregation> maps = bucket.getAggregations().getAsMap();
                double  oomSum = ((ParsedSum) maps.get("count")).value();


                List<Object> list = new ArrayList<>();
                list.add(TIP_HTML.replaceAll("instanceId", appNameVal));
                list.add(TIP_HTML.replaceAll("instanceId", instId));
                // The sum arrives as a double and is narrowed to float before
                // MetricsUtils.floatToInt produces the displayed count.
                String countStr = String.valueOf(MetricsUtils.floatToInt((float) oomSum));
                String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                list.add(td2);

                // Keys are 1-based strings in bucket order; a HashMap keeps no order, so readers
                // must sort by key.
                yData.put(String.valueOf(i),list);
                i++;
            }

        }catch (Exception e){
            log.error("Count fullGC query error={}",e.getMessage() );
        }

        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }

    /**
     * ClickHouse counterpart of query, with the same row layout. An empty end time means now; a
     * non-empty one is parsed the same way as the start.
     */
    public BaseChartData queryFromCK(BaseQueryParameter parameter) {
        ExtChartData extChartData = new ExtChartData();
        Map<String, List<Object>> yData = new HashMap<>();

        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
                Instance.getClusterName() + "_apm_metrics_target");

        String appName = parameter.getExtensionParameter().get(APPNAME_KEY);
        String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();

        Date startTime = ClickhouseQueryHelper.stringToDate(start);
        Date endTime = StringUtils.isEmpty(end)
                ? new Date()
                : ClickhouseQueryHelper.stringToDate(end);

        // The bounds are inlined as quoted epoch-millisecond strings, and BETWEEN includes both
        // ends.
        StringBuilder sql = new StringBuilder()
                .append("SELECT instanceId, sum(kd_metrics_jvm_oom) AS oom_count ")
                .append("FROM ")
                .append(tableName)
                .append(" WHERE timestamp BETWEEN '")
                .append(startTime.getTime())
                .append("' AND '")
                .append(endTime.getTime())
                .append("' ");

        // Placeholders are appended appName first, then instanceId, matching the order the values
        // are added here and later bound by setObject.
        List<Object> params = new ArrayList<>();
        if (StringUtils.isNotEmpty(appName)) {
            sql.append("AND appName = ? ");
            params.add(appName);
        }
        if (StringUtils.isNotEmpty(instanceId)) {
            sql.append("AND instanceId = ? ");
            params.add(instanceId);
        }

        // Results are sorted by summed count, highest first, and capped at 1000 instances, so row
        // "1" is the instance with the most OOMs.
        sql.append("GROUP BY instanceId ")
                .append("ORDER BY oom_count DESC ")
                .append("LIMIT 1000");

        log.debug("OOM query SQL={}", sql);

        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        try (
                Connection connection = DBHelper.getDBConnection(ckDbconfig);
                PreparedStatement statement = connection.prepareStatement(sql.toString())
        ) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }

            try (ResultSet resultSet = statement.executeQuery()) {
                int i = 1;
                while (resultSet.next()) {
                    String instId = resultSet.getString("instanceId");
                    // Same rule as the Elasticsearch path: an id without "-" throws, the outer
                    // catch logs it, and rows already added remain.
                    String appNameVal = instId.substring(0, instId.lastIndexOf("-"));
                    int oomCount = resultSet.getInt("oom_count");

                    List<Object> list = new ArrayList<>();
                    list.add(TIP_HTML.replaceAll("instanceId", appNameVal));
                    list.add(TIP_HTML.replaceAll("instanceId", instId));

                    // 设置OOM次数，带红色样式
                    String countStr = String.valueOf(oomCount);
                    String td2 = TABLE_TD_TMP.replaceAll(TABLE_TD_TMP_KEY, countStr);
                    list.add(td2);

                    yData.put(String.valueOf(i), list);
                    i++;
                }
            }
        } catch (Exception e) {
            // Connection, statement and result set are closed by try-with-resources before this
            // runs; yData keeps any rows already added.
            log.error("Count OOM query error={}", e.getMessage());
        }

        extChartData.setyData(yData);
        extChartData.setLegend(getTableLend());
        return extChartData;
    }

}
