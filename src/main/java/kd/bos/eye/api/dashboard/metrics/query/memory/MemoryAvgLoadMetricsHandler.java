/*
 * Reports heap usage of the JVM instances over the last 30 seconds as one whole-number percentage
 * plus a count of instances, for a text chart. query reads appName and instanceId from the
 * extension parameters and calls getData. getData sends the work to getDataFromCK when
 * ClickhouseQueryHelper selects ClickHouse, and otherwise searches Elasticsearch indices named
 * after the cluster. Both paths sum used and max heap over every sample in the window, round the
 * ratio up to a whole percent and count distinct ip values. The map they return carries the
 * "percent" and "unit" entries that query copies into the chart.
 */
package kd.bos.eye.api.dashboard.metrics.query.memory;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * 云监控-堆内存平均负载（百分比）
 */
public class MemoryAvgLoadMetricsHandler implements IMetricsData {


    private static final Log log = LogFactory.getLog(MemoryAvgLoadMetricsHandler.class);

    /**
     * 索引timestamp字段
     */
    private static final String TIMESTAMP = "timestamp";
    /**
     * 索引instanceId字段
     * 索引用的是instanceId.keyword
     */
    private static final String INSTANCE_KEY = "instanceId";

    /**
     * 应用名称
     */
    private static final String APP_NAME_KEY = "appName";

    /**
     * 返回值，百分比，整数位
     */
    private static final String PERCENT_INTEGER_KEY = "percent";

    /**
     * 单位描述，Unit(N INSTANCE)
     */
    private static final String UNIT_TEXT = "unit";

    /**
     * Source fields fetched for each hit, read back by these exact keys in getData. A hit missing
     * either heap field makes toString fail before anything is put, so the whole Elasticsearch
     * result comes back empty.
     */
    private static String[] includeFieldsResult = {"ip", "kd.metrics.jvm.memory.heap.used", "kd.metrics.jvm.memory.heap.max"};

    /**
     * 指标索引统一前缀
     */
     public final static String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * Exceptions are only logged, so the caller always gets a TextChartData. An empty map from
     * getData (no samples, or a failure it caught) leaves the text null and the unit unset.
     */
    @Override
    public TextChartData query(BaseQueryParameter parameter) {
        TextChartData textChartData = new TextChartData();
        String instance = parameter.getExtensionParameter().get(INSTANCE_KEY);
        try {
            String appName = parameter.getExtensionParameter().get(APP_NAME_KEY);
            String instanceId = parameter.getExtensionParameter().get(INSTANCE_KEY);
            Map<String, String> dataMap = getData(appName, instanceId);
            textChartData.setText(dataMap.get(PERCENT_INTEGER_KEY));
            // With the default wording, three distinct ips produce a unit of "%(3  Instance)".
            if (dataMap.get(UNIT_TEXT) != null) {
                textChartData.setUnit("%(" + dataMap.get(UNIT_TEXT) + ")");
            }
        } catch (Exception e) {
            log.error("Count Slow query error={}", e.getMessage());
        }
        return textChartData;
    }

    /**
     * The store is chosen on each call, and the Elasticsearch code below runs only when ClickHouse
     * is not selected.
     */
    private Map<String, String> getData(String appName, String instanceId) {
        if (ClickhouseQueryHelper.isFromCK()) {
            return getDataFromCK(appName, instanceId);
        }
        Map<String, String> map = new HashMap<>();
        IDashboardEsClient esClient = new DashboardEsClientImpl();
        // Index prefix is the lower-cased cluster name followed by "-metrics-", and
        // MetricsUtils.getIndices expands it over the time window.
        String indexPre = Instance.getClusterName().toLowerCase().concat(METRIC_INDEX_KEYWORD);
        // The window is the 30 seconds ending now. The same start and end feed both the index list
        // and the timestamp range filter.
        Calendar now = Calendar.getInstance();
        //结束时间
        Date end = now.getTime();
        now.add(Calendar.SECOND, -30);
        //开始时间
        Date start = now.getTime();
        String[] index = MetricsUtils.getIndices(indexPre, start, end);
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(index);
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        // At most 10000 samples are summed, so samples beyond that in the window are not counted.
        sourceBuilder.size(10000);
        sourceBuilder.trackTotalHits(true);
        //查询条件
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
        // Each filter is added only when its value is non-empty. With neither set, every instance
        // in the matched indices counts.
        if (StringUtils.isNotEmpty(instanceId)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("instanceId.keyword", instanceId));
        }
        if (StringUtils.isNotEmpty(appName)) {
            boolQuery.must(QueryBuilders.matchPhraseQuery("appName.keyword", appName));
        }
        // Epoch-millisecond bounds, inclusive at both ends.
        boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP).gte(start.getTime()).lte(end.getTime()));
        String[] excludeFieldsResult = new String[0];

        sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
        // fromOptions(true, true, false, false) ignores unavailable indices and allows none to
        // match, so a missing daily index gives no hits instead of an error. Wildcard expansion is
        // off.
        searchRequest.source(sourceBuilder).indices(index).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        // No aggregations are requested, so the post filter acts as a plain filter on the returned
        // hits.
        sourceBuilder.postFilter(boolQuery);
        try {
            int OneG = 1024*1024*1024;
            double totalUsed = 0;
            double totalMax = 0;
            //返回结果
            SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
            // A non-200 status or an empty hit array leaves the map empty.
            if (searchResponse.status().getStatus() == 200) {
                SearchHit[] searchHits = searchResponse.getHits().getHits();
                if (searchHits.length > 0) {
                    double avg = 0;
                    Set<String> ipSet = new HashSet<>(20);
                    // Each hit is one sample. Summing over all samples weights each instance by
                    // how many samples it sent in the window.
                    for (SearchHit hit : searchHits) {
                        Map<String, Object> data = hit.getSourceAsMap();
                        double used = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.used").toString());
                        totalUsed += used;
                        double max = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.max").toString());
                        totalMax += max;

                        // Distinct ips give the instance count. Hits without an ip add null, which
                        // the set counts once.
                        String instanceIp = (String) data.get("ip");
                        ipSet.add(instanceIp);
                    }
                    // Ratio of the sums, rounded away from zero: used totals of 300 and max totals
                    // of 700 give 42.857..., reported as 43, while an exact 40.0 stays 40.
                    BigDecimal usagebg = BigDecimal.valueOf(totalUsed/totalMax*100).setScale(0, RoundingMode.UP);
                    map.put(PERCENT_INTEGER_KEY, String.valueOf(usagebg.intValue()));
                    map.put(UNIT_TEXT, ipSet.size() + " " + LangRes.get("MemoryAvgLoad_0", " Instance"));
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return map;
    }

    /**
     * Performs the same calculation with SQL. The table name comes from the system property
     * apm.gov.storage.ck.metrics.table and defaults to the cluster name plus _apm_metrics_target.
     */
    private Map<String, String> getDataFromCK(String appName, String instanceId) {
        Map<String, String> map = new HashMap<>();
        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
            Instance.getClusterName() + "_apm_metrics_target");

        Calendar now = Calendar.getInstance();
        Date end = now.getTime();
        now.add(Calendar.SECOND, -30);
        Date start = now.getTime();

        StringBuilder sql = new StringBuilder()
                .append("SELECT ip,kd_metrics_jvm_memory_heap_used,kd_metrics_jvm_memory_heap_max FROM ")
                .append(tableName);
        // Time bounds are written into the SQL as epoch-millisecond numbers, and only the optional
        // filters go through placeholders.
        sql.append(" WHERE timestamp >= ").append(start.getTime())
                .append(" AND timestamp <= ").append(end.getTime());
        List<Object> params = new ArrayList<>();

        // Placeholders and their values are appended in the same order, instanceId then appName,
        // so binding at index i + 1 below lines them up.
        if (StringUtils.isNotEmpty(instanceId)) {
            sql.append(" AND instanceId = ?");
            params.add(instanceId);
        }
        if (StringUtils.isNotEmpty(appName)) {
            sql.append(" AND appName = ?");
            params.add(appName);
        }
        // Caps the summed sample rows at 500.
        sql.append(" LIMIT 500");
        log.debug("MemoryAvgLoadMetricsHandler sql={}", sql.toString());
        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                double totalUsed = 0;
                double totalMax = 0;
                Set<String> ipSet = new HashSet<>(20);
                while (resultSet.next()) {
                    // getDouble yields 0 for SQL NULL, so a missing reading adds nothing to either
                    // total.
                    Double used = resultSet.getDouble("kd_metrics_jvm_memory_heap_used");
                    Double max = resultSet.getDouble("kd_metrics_jvm_memory_heap_max");
                    totalUsed += used;
                    totalMax += max;
                    String instanceIp = resultSet.getString("ip");
                    ipSet.add(instanceIp);
                }
                // This also runs when no rows came back. Then 0/0 is NaN, BigDecimal.valueOf
                // throws NumberFormatException and the catch leaves the map empty, as the
                // Elasticsearch path does.
                BigDecimal usagebg = BigDecimal.valueOf(totalUsed / totalMax * 100).setScale(0, RoundingMode.UP);
                map.put(PERCENT_INTEGER_KEY, String.valueOf(usagebg.intValue()));
                map.put(UNIT_TEXT, ipSet.size() + " " + LangRes.get("MemoryAvgLoad_0", " Instance"));
            }
        } catch (Exception e) {
            log.error("MemoryAvgLoadMetricsHandler error={}", e.getMessage());
        }
        return map;
    }
}
