/*
 * Answers dashboard metric queries against Elasticsearch: the maximum or average of one metric
 * field, its latest value, or every matching document in a time range. Each query builds a
 * SearchSourceBuilder for its own shape. queryEsResponse or the range method then adds a bool
 * filter on timestamp plus optional appName, instanceId and ip terms, and runs it on a client that
 * is obtained and closed per call. Responses are read only when present with HTTP status 200;
 * otherwise the result falls back to 0, an empty list or a result holding only the metric name.
 * MetricsCondition is shared state: a null end is set to the current time, and the real-time query
 * overwrites start and end.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.dao.IMetricsEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.BaseMetricsResult;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;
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
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.metrics.avg.ParsedAvg;
import org.elasticsearch.search.aggregations.metrics.max.ParsedMax;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class IMetricsEsDaoImpl implements IMetricsEsDao {
    private static final Log logger = LogFactory.getLog(IMetricsEsDaoImpl.class);

    /**
     * MAX_VALUE and AVG_VALUE name the aggregations both when they are registered on the request
     * and when they are read back from the response, so each pair of uses must stay equal.
     */
    private static final String MAX_VALUE = "maxValue";
    private static final String AVG_VALUE = "avgValue";
    private static final String REAL_TIME_VALUE = "realTimeValue";

    /**
     * Upper bound on total hits for queryMetricsRange; a larger result set is rejected rather than
     * paged through.
     */
    private static final int METRICS_QUERY_DATA_MAX_LINES = 10000;
    /**
     * Default look-back window in seconds for queryMetricsRealTime when the condition gives no
     * positive delay.
     */
    private static final int DELAY_TIME = 30;


    @Override
    public BaseMetricsResult queryMetricsMax(MetricsCondition queryCondition) {
        BaseMetricsResult metricsResult = new BaseMetricsResult();
        // Starts at 0, so a failed search, a missing aggregation or an empty max still yields a
        // number.
        Double max = new Double(0);

        metricsResult.setMetrics(queryCondition.getMetrics());
        SearchSourceBuilder sourceBuilder  = new SearchSourceBuilder();
        // Size 0 returns no documents, only the aggregation.
        sourceBuilder.size(0);
        sourceBuilder.aggregation(AggregationBuilders.max(MAX_VALUE).field(queryCondition.getMetrics()));
        SearchResponse response = queryEsResponse(sourceBuilder, queryCondition);


        if (response != null && response.status().getStatus() == 200) {

            Aggregations aggregations = response.getAggregations();
            if(aggregations!=null){
                ParsedMax maxAggr = aggregations.get(MAX_VALUE);
                // The result stays 0 unless a 200 response carries the aggregation with a value
                // other than negative infinity, which an empty max parses as.
                if (maxAggr != null  && maxAggr.getValue()!=Double.NEGATIVE_INFINITY) {
                    max = maxAggr.getValue();
                }
            }
        }
        metricsResult.setVal(max);
        return metricsResult;
    }

    @Override
    public BaseMetricsResult queryMetricsAvg(MetricsCondition queryCondition) {
        BaseMetricsResult metricsResult = new BaseMetricsResult();
        Double avg = new Double(0);

        metricsResult.setMetrics(queryCondition.getMetrics());
        SearchSourceBuilder sourceBuilder  = new SearchSourceBuilder();
        sourceBuilder.size(0);
        sourceBuilder.aggregation(AggregationBuilders.avg(AVG_VALUE).field(queryCondition.getMetrics()));
        SearchResponse response = queryEsResponse(sourceBuilder,  queryCondition);
        if (response != null && response.status().getStatus() == 200) {
            Aggregations aggregations = response.getAggregations();
            if(aggregations!=null) {
                ParsedAvg avgAggr = aggregations.get(AVG_VALUE);

                if (avgAggr != null && avgAggr.getValue()!=Double.POSITIVE_INFINITY) {
                    avg = avgAggr.getValue();
                }
            }
        }
        metricsResult.setVal(avg);
        return metricsResult;
    }

    @Override
    public BaseMetricsResult queryMetricsRealTime(MetricsCondition queryCondition) {
        BaseMetricsResult metricsResult = new BaseMetricsResult();

        Calendar c = Calendar.getInstance();
        // A non-positive delay falls back to DELAY_TIME; for example, 0 gives a window from 30
        // seconds ago to now.
        int delayTime = queryCondition.getRealDelayTime() >0? queryCondition.getRealDelayTime(): DELAY_TIME;
        c.add(Calendar.SECOND, -delayTime);

        // Start and end are written into the caller's condition, so they stay changed after the
        // call, and queryEsResponse filters on exactly this window.
        queryCondition.setStart(c.getTime());
        queryCondition.setEnd(new Date());
        SearchSourceBuilder sourceBuilder  = new SearchSourceBuilder();

        sourceBuilder.size(1);
        sourceBuilder.trackTotalHits(true);

        // Only the metric field is fetched and hits are sorted newest first, so the single hit is
        // the latest sample; a non-empty include-field list in the condition replaces this source
        // filter inside queryEsResponse.
        sourceBuilder.fetchSource(queryCondition.getMetrics(),null);
        sourceBuilder.sort("timestamp", SortOrder.DESC);
        sourceBuilder.size(1);

        SearchResponse response = queryEsResponse(sourceBuilder, queryCondition);
        if (response != null && response.status().getStatus() == 200) {

            SearchHit[] sourceArray = response.getHits().getHits();
            if (sourceArray.length > 0) {
                SearchHit searchHit = sourceArray[0];
                // The metric's value is copied to the key "val" so fastjson maps it onto
                // BaseMetricsResult. For example, {"cpu":0.5} gives val 0.5.
                JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
                source.put("val", source.get(queryCondition.getMetrics()));
                metricsResult = source.toJavaObject(BaseMetricsResult.class);
            }
        }
        // Set after parsing because toJavaObject builds a fresh object; when no hit arrives, the
        // result carries only the metric name and no value.
        metricsResult.setMetrics(queryCondition.getMetrics());
        return metricsResult;
    }

    @Override
    public List<MetricsResultData> queryMetricsRange(MetricsCondition queryCondition) {
        String metrics = queryCondition.getMetrics();
        SearchSourceBuilder sourceBuilder  = new SearchSourceBuilder();

        // Page size for each search_after round; the whole result can span many pages, up to
        // METRICS_QUERY_DATA_MAX_LINES hits.
        sourceBuilder.size(queryCondition.getPageSize());
        sourceBuilder.trackTotalHits(true);

        sourceBuilder.fetchSource(queryCondition.getIncludeFields(), null);

        // Timestamp is the only sort key, and its sort values become the search_after cursor
        // below.
        sourceBuilder.sort("timestamp", queryCondition.getSortOrder());

        SearchResponse response = null;

        // The start check runs before any client is obtained and is not caught here, so the
        // exception reaches the caller.
        if (queryCondition.getStart() == null) {
            throw new RuntimeException("Dashboard Metrics:query metrics start time is null.");
        }
        if (queryCondition.getEnd() == null) {
            queryCondition.setEnd(new Date());
        }

        EsClient client = EsClient.getClient();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(queryCondition.getIndices());

        // Same filter as queryEsResponse: an inclusive millisecond range on timestamp, plus an
        // exact keyword match for each non-empty appName, instanceId and ip.
        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // 时间区间
        queryBuilder.must(
            QueryBuilders.rangeQuery("timestamp")
                .gte(queryCondition.getStart().getTime()).lte(queryCondition.getEnd().getTime()));
        // appName
        if (StringUtils.isNotEmpty(queryCondition.getAppName())) {
            queryBuilder.must(QueryBuilders.termsQuery("appName.keyword", queryCondition.getAppName()));
        }

        // instanceId
        if (StringUtils.isNotEmpty(queryCondition.getInstanceId())) {
            queryBuilder.must(QueryBuilders.termsQuery("instanceId.keyword", queryCondition.getInstanceId()));
        }

        // ip
        if (StringUtils.isNotEmpty(queryCondition.getIp())) {
            queryBuilder.must(QueryBuilders.termsQuery("ip.keyword", queryCondition.getIp()));
        }
        // metrics
        if (StringUtils.isNotEmpty(queryCondition.getMetrics())) {
        }

        sourceBuilder.query(queryBuilder);
        // getIncludeFields must not be null here; a non-empty list re-applies the same includes
        // with an explicit empty exclude list.
        if(queryCondition.getIncludeFields().length>0){
            sourceBuilder.fetchSource(queryCondition.getIncludeFields(),new String[0]);
        }

        searchRequest.source(sourceBuilder);

        // Missing indices are ignored and an empty match is allowed, so the search returns no hits
        // instead of failing; wildcards are not expanded to open or closed indices.
        searchRequest.indicesOptions(
            IndicesOptions.fromOptions(true, true, false, false));

        List<MetricsResultData> resultList = new ArrayList<>(16);
        try {
            response = client.search(searchRequest, RequestOptions.DEFAULT);
            if (response != null && response.status().getStatus() == 200) {
                // Thrown inside the try, so the catch below logs it and the method returns the
                // still-empty list.
                if(response.getHits().getTotalHits()>METRICS_QUERY_DATA_MAX_LINES) {
                    throw new RuntimeException("Query metrics data from es exception: The result is too large!");
                }

                SearchHit[] sourceArray = response.getHits().getHits();

                // Pages until a search returns no hits; each hit's metric value is copied to "val"
                // so that fastjson fills MetricsResultData.
                while (sourceArray.length > 0) {
                    for (SearchHit searchHit : sourceArray) {
                        JSONObject source = JSONObject.parseObject(searchHit.getSourceAsString());
                        source.put("val", source.get(metrics));
                        MetricsResultData esMetricsData = source.toJavaObject(MetricsResultData.class);
                        esMetricsData.setMetrics(metrics);
                        resultList.add(esMetricsData);
                    }
                    // 以本页最后一条记录的排序值作为 searchAfter 继续查询下一页
                    SearchHit lastSearchHit = sourceArray[sourceArray.length - 1];
                    // searchRequest holds this same builder, so setting searchAfter here changes
                    // the next search without rebuilding the request.
                    sourceBuilder.searchAfter(lastSearchHit.getSortValues());

                    response = client.search(searchRequest, RequestOptions.DEFAULT);
                    sourceArray = response.getHits().getHits();
                }
            }
        } catch (Exception e) {
            logger.error("Dashboard query es error, msg={}", e.getMessage());
            // Any failure, including one on a later page, returns the hits gathered so far.
            return resultList;
        } finally {
            // Runs on every path, after all pages have been read.
            client.close();
        }

        return resultList;
    }

    /**
     * 按查询条件封装 query 后执行查询，并将 SearchResponse 返回给调用方。
     *
     * @param queryCondition 查询条件
     * @param sourceBuilder 由调用方设置 aggregation 等，query 在内部封装
     * @return SearchResponse
     */
    @Override
    public SearchResponse queryMetricsRange(MetricsCondition queryCondition, SearchSourceBuilder sourceBuilder) {
        // The caller's builder is changed in place: queryEsResponse sets its query and, when
        // include fields are given, its source filter.
        return queryEsResponse( sourceBuilder,  queryCondition);
    }

    /**
     * Shared by the aggregation, real-time and builder-taking queries; it returns null when the
     * search throws, which the methods above treat like a non-200 status.
     */
    private SearchResponse queryEsResponse(SearchSourceBuilder sourceBuilder, MetricsCondition queryCondition) {
        SearchResponse response = null;

        if (queryCondition.getStart() == null) {
            throw new RuntimeException("Dashboard Metrics:query metrics start time is null.");
        }
        if (queryCondition.getEnd() == null) {
            queryCondition.setEnd(new Date());
        }

        EsClient client = EsClient.getClient();
        SearchRequest searchRequest = new SearchRequest();
        searchRequest.indices(queryCondition.getIndices());

        BoolQueryBuilder queryBuilder = QueryBuilders.boolQuery();
        // 时间区间
        queryBuilder.must(
            QueryBuilders.rangeQuery("timestamp")
                .gte(queryCondition.getStart().getTime()).lte(queryCondition.getEnd().getTime()));
        // appName
        if (StringUtils.isNotEmpty(queryCondition.getAppName())) {
            queryBuilder.must(QueryBuilders.termsQuery("appName.keyword", queryCondition.getAppName()));
        }

        // instanceId
        if (StringUtils.isNotEmpty(queryCondition.getInstanceId())) {
            queryBuilder.must(QueryBuilders.termsQuery("instanceId.keyword", queryCondition.getInstanceId()));
        }

        // ip
        if (StringUtils.isNotEmpty(queryCondition.getIp())) {
            queryBuilder.must(QueryBuilders.termsQuery("ip.keyword", queryCondition.getIp()));
        }
        // metrics
        if (StringUtils.isNotEmpty(queryCondition.getMetrics())) {
        }

        sourceBuilder.query(queryBuilder);
        if(queryCondition.getIncludeFields().length>0){
            sourceBuilder.fetchSource(queryCondition.getIncludeFields(),new String[0]);
        }

        searchRequest.source(sourceBuilder);

        searchRequest.indicesOptions(
            IndicesOptions.fromOptions(true, true, false, false));
        try {
            response = client.search(searchRequest, RequestOptions.DEFAULT);
        } catch (Exception e) {
            logger.error("Dashboard query es error, msg={}", e.getMessage());
            return response;
        } finally {
            client.close();
        }
        return response;
    }
}
