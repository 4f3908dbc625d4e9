/*
 * Finds the single heap sample with the highest used heap from the last 30 seconds and reports it
 * as a percentage text plus a unit string giving used/max gigabytes and the source. query reads
 * the app name and instance id from the extension parameters and passes them to getData. getData
 * takes the ClickHouse path when ClickhouseQueryHelper.isFromCK() holds and the Elasticsearch path
 * otherwise. Both paths fetch at most one row, the one with the largest heap.used, and hand it to
 * padding, which fills the result map under the "percent" and "unit" keys. With no data or on
 * failure the map stays empty.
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
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.base.TextChartData;
import kd.bos.eye.api.dashboard.metrics.commom.DashboardEsClientImpl;
import kd.bos.eye.api.dashboard.metrics.commom.IDashboardEsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.Constant;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class MemoryMaxLoadMetricsHandler implements IMetricsData {

    private static final Log log = LogFactory.getLog(MemoryMaxLoadMetricsHandler.class);

    private static final String TIMESTAMP = "timestamp";

    private static final String INSTANCE_KEY = "instanceId";
    private static final String APP_NAME_KEY = "appName";
    private static final String PERCENT_INTEGER_KEY = "percent";
    private static final String UNIT_TEXT = "unit";
    public static final String METRIC_INDEX_KEYWORD = "-metrics-";

    /**
     * Source fields the Elasticsearch search returns; padding needs heap used, heap max and ip,
     * and the app name is fetched with them.
     */
    private static String[] includeFieldsResult = new String[]{
            APP_NAME_KEY,
            "ip",
            "kd.metrics.jvm.memory.heap.used",
            "kd.metrics.jvm.memory.heap.max"};

    /**
     * Any exception is logged and the TextChartData is returned as built so far. When no sample is
     * found the text is null and no unit is set; otherwise the unit is wrapped as "%(...)", e.g.
     * "%(0.5G/2.0G|app-ip)".
     */
    @Override
    public TextChartData query(BaseQueryParameter parameter) {

        TextChartData textChartData = new TextChartData();
        String instance = parameter.getExtensionParameter().get(INSTANCE_KEY);

        try {
            Map<String, String> dataMap = getData(parameter.getExtensionParameter().get(APP_NAME_KEY),parameter.getExtensionParameter().get(INSTANCE_KEY));
            textChartData.setText( dataMap.get(PERCENT_INTEGER_KEY) );
            if (dataMap.get(UNIT_TEXT) != null) {
                textChartData.setUnit("%("+dataMap.get(UNIT_TEXT)+")");
            }
        } catch (Exception e) {
            log.error("Count Slow query error={}",e.getMessage() );
        }

        return textChartData;
    }

    private Map<String, String> getData(String appName, String instanceId){
        if (ClickhouseQueryHelper.isFromCK()) {
            return getDataFromCK(appName, instanceId);
        } else {
            Map<String, String> map = new HashMap<>();
            IDashboardEsClient esClient = new DashboardEsClientImpl();

            // The window is the 30 seconds ending now; the same Calendar is moved back, so end
            // must be read before add.
            Calendar now = Calendar.getInstance();
            Date end = now.getTime();
            now.add(Calendar.SECOND, -30);
            Date start = now.getTime();

            String[] index = MetricsUtils.getIndices(Constant.METRIC_INDEX_PRE, start, end);
            SearchRequest searchRequest = new SearchRequest();
            searchRequest.indices(index);

            SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
            // Size 1 with the descending sort on heap.used below returns only the sample with the
            // largest used heap in the window.
            sourceBuilder.size(1);
            sourceBuilder.trackTotalHits(true);
            BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();
            // Each condition is added only when its value is non-empty, so an empty app name or
            // instance id widens the search to all of them; the timestamp range includes both
            // ends.
            if (StringUtils.isNotEmpty(instanceId)){
                boolQuery.must(QueryBuilders.matchPhraseQuery("instanceId.keyword", instanceId));
            }
            if (StringUtils.isNotEmpty(appName)){
                boolQuery.must(QueryBuilders.matchPhraseQuery("appName.keyword", appName));
            }
            boolQuery.filter(QueryBuilders.rangeQuery(TIMESTAMP)
                    .gte(start.getTime())
                    .lte(end.getTime()));

            String[] excludeFieldsResult = new String[]{};

            sourceBuilder.fetchSource(includeFieldsResult, excludeFieldsResult);
            sourceBuilder.sort("kd.metrics.jvm.memory.heap.used", SortOrder.DESC);
            // The options set ignoreUnavailable and allowNoIndices to true, so an index for the
            // window that does not exist does not fail the request.
            searchRequest.source(sourceBuilder).indices(index).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
            // The conditions go in as a post filter, which narrows the hits that are returned.
            sourceBuilder.postFilter(boolQuery);

            try {
                SearchResponse searchResponse = esClient.search(searchRequest, RequestOptions.DEFAULT);
                // Only a 200 response with at least one hit fills the map; otherwise it is
                // returned empty.
                if (searchResponse.status().getStatus() == 200) {
                    SearchHit[] searchHits = searchResponse.getHits().getHits();
                    if (searchHits.length > 0) {
                        Map<String, Object> data = searchHits[0].getSourceAsMap();
                        // Values are parsed via toString, so any numeric type in the source map is
                        // accepted; a missing field throws, the catch below logs it, and the map
                        // stays empty.
                        double used = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.used").toString());
                        double max = Double.parseDouble(data.get("kd.metrics.jvm.memory.heap.max").toString());
                        String ipAddr = (String) data.get("ip");
                        padding(map, appName, used, max, ipAddr);

                    }
                }
            } catch (Exception e) {
                log.error(e);
            }
            return map;
        }
    }

    /**
     * Same selection as the Elasticsearch path, against ClickHouse; the table comes from the
     * apm.gov.storage.ck.metrics.table system property, defaulting to the cluster name plus
     * "_apm_metrics_target".
     */
    private Map<String, String> getDataFromCK(String appName, String instanceId) {
        Map<String, String> map = new HashMap<>();

        String tableName = System.getProperty("apm.gov.storage.ck.metrics.table",
                Instance.getClusterName() + "_apm_metrics_target");

        // 计算时间范围（最近30秒）
        Calendar now = Calendar.getInstance();
        Date end = now.getTime();
        now.add(Calendar.SECOND, -30);
        Date start = now.getTime();

        // 构建SQL查询
        StringBuilder sql = new StringBuilder()
                .append("SELECT ")
                .append("appName,ip,kd_metrics_jvm_memory_heap_used,kd_metrics_jvm_memory_heap_max")
                .append(" FROM ").append(tableName);

        // WHERE条件
        sql.append(" WHERE timestamp >= ")
                .append(start.getTime())
                .append(" AND timestamp <= ")
                .append(end.getTime());

        // Bound values are collected in the order their placeholders are appended, instanceId
        // before appName, so index i + 1 in setObject lines up with each "?"; the time bounds are
        // inlined as epoch milliseconds.
        List<Object> params = new ArrayList<>();
        // 添加条件参数
        if (StringUtils.isNotEmpty(instanceId)) {
            sql.append(" AND instanceId = ?");
            params.add(instanceId);
        }
        if (StringUtils.isNotEmpty(appName)) {
            sql.append(" AND appName = ?");
            params.add(appName);
        }

        // ORDER BY和LIMIT
        sql.append(" ORDER BY kd_metrics_jvm_memory_heap_used DESC")
                .append(" LIMIT 1");

        log.debug("CPUMaxLoadMetricsHandler sql={}", sql.toString());

        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        try (
                Connection connection = DBHelper.getDBConnection(ckDbconfig);
                PreparedStatement statement = connection.prepareStatement(sql.toString());
        ) {
            // 设置参数
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }

            // 执行查询
            try (ResultSet resultSet = statement.executeQuery()) {
                // LIMIT 1 means the loop runs at most once; with no row the map stays empty, as it
                // does when the connection or query throws.
                while (resultSet.next()) {
                    double used = resultSet.getDouble("kd_metrics_jvm_memory_heap_used");
                    double max = resultSet.getDouble("kd_metrics_jvm_memory_heap_max");
                    String ipAddr = resultSet.getString("ip");
                    padding(map, appName, used, max, ipAddr);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }

        return map;
    }

    /**
     * Converts bytes to GiB with 2^30 (1073741824, within int range) and fills the map. Percent is
     * used/max times 100, rounded up to a whole number: used 536870912 and max 2147483648 give 25,
     * while a ratio of 0.2501 gives 26. The unit is used GiB rounded up to two decimals and max
     * GiB rounded up to one, then "|", the app name plus "-" when one was given, and the ip, e.g.
     * "0.5G/2.0G|app-ip". A zero max gives a non-finite ratio, which BigDecimal.valueOf rejects
     * with NumberFormatException before anything is put.
     */
    private void padding(Map<String, String> map, String appName, double used, double max, String ipAddr) {
        int oneG = 1 * 1024 * 1024 * 1024;
        double usage = 0;
        double usedg = 0;
        usedg = used/oneG;
        double maxg = max/oneG;
        usage = used/max;
        BigDecimal usagebg = BigDecimal.valueOf(usage*100).setScale(0, RoundingMode.UP);
        map.put(PERCENT_INTEGER_KEY,String.valueOf( usagebg.intValue() ) );

        // unit
        BigDecimal maxgB = BigDecimal.valueOf(maxg).setScale(1, RoundingMode.UP);
        BigDecimal usedGb = BigDecimal.valueOf(usedg).setScale(2, RoundingMode.UP);
        StringBuilder unitSB = new StringBuilder();
        unitSB.append( usedGb.doubleValue() ).append("G/").append(maxgB.doubleValue()).append("G").append("|");
        if(StringUtils.isNotEmpty(appName)){
            unitSB.append(appName).append("-");
        }
        unitSB.append(ipAddr);
        map.put(UNIT_TEXT, unitSB.toString());
    }
}
