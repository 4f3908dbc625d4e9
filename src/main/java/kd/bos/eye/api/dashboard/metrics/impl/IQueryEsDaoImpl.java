/*
 * Computes the armor figures with Elasticsearch aggregations. Every query goes through search,
 * which builds the time range and the optional keyword filters, adds the given aggregations,
 * returns no hits and targets one index per local day of the window. minutes wraps that in a
 * one-minute histogram for the chart series. sums asks for the window totals that the single-value
 * methods divide. Each public call runs its own search.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.eye.api.dashboard.metrics.commom.MetricsUtils;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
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
import org.elasticsearch.search.aggregations.AggregationBuilder;
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.Aggregations;
import org.elasticsearch.search.aggregations.bucket.histogram.Histogram;
import org.elasticsearch.search.aggregations.bucket.histogram.HistogramAggregationBuilder;
import org.elasticsearch.search.aggregations.metrics.sum.Sum;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * The Elasticsearch twin of IQueryCKDaoImpl: the same queries on the armor link data documents
 * (timestamp in epoch ms, totalQps requests and totalRt summed ms of a report, appName,
 * instanceId, ip) in the daily indices &lt;cluster name in lower case&gt;-armorlinkdata-yyyy-MM-dd.
 * A failed query is logged and gives 0 or an empty list.
 */
public class IQueryEsDaoImpl implements IQueryEsDao {

    public static final String ARMOR_INDEX_KEYWORD = "-armorlinkdata-";

    private static final Log logger = LogFactory.getLog(IQueryEsDaoImpl.class);

    /**
     * Bucket width of the histogram. With epoch ms keys each bucket starts on a whole minute, so a
     * report at 125,000 falls in the bucket keyed 120,000.
     */
    private static final long MINUTE_MS = 60_000L;

    /**
     * Name of the histogram aggregation, used to read it back from the response.
     */
    private static final String MINUTE = "minute";

    /**
     * Used both as the document field and as the name of its sum aggregation, as is TOTAL_QPS.
     */
    private static final String TOTAL_RT = "totalRt";

    private static final String TOTAL_QPS = "totalQps";

    /**
     * Per minute, the summed response time divided by the requests of that minute (0 without
     * requests), as the ClickHouse query does.
     */
    @Override
    public List<AverageRt> queryAvgRt(ArmorCondition condition) {
        List<AverageRt> result = new ArrayList<>(16);
        try {
            for (Histogram.Bucket bucket : minutes(condition, TOTAL_RT, TOTAL_QPS)) {
                // Each bucket holds sums named after their fields; a minute with totalRt 900 and
                // totalQps 3 gives 300 ms.
                double totalRt = ((Sum) bucket.getAggregations().get(TOTAL_RT)).getValue();
                double totalQps = ((Sum) bucket.getAggregations().get(TOTAL_QPS)).getValue();
                // The bucket key is a Number of epoch ms and becomes the point's timestamp.
                result.add(new AverageRt(totalQps == 0 ? 0d : totalRt / totalQps, ((Number) bucket.getKey()).longValue()));
            }
        } catch (Exception e) {
            logger.error("Query armor average rt from es failed", e);
        }
        return result;
    }

    @Override
    public List<Throughput> queryThroughput(ArmorCondition condition) {
        List<Throughput> result = new ArrayList<>(16);
        try {
            for (Histogram.Bucket bucket : minutes(condition, TOTAL_QPS)) {
                double throughput = ((Sum) bucket.getAggregations().get(TOTAL_QPS)).getValue();
                result.add(new Throughput(throughput, ((Number) bucket.getKey()).longValue()));
            }
        } catch (Exception e) {
            logger.error("Query armor throughput from es failed", e);
        }
        return result;
    }

    @Override
    public Double queryTotalRequest(ArmorCondition condition) {
        // Index 1 of sums is totalQps, and each of these methods runs its own search.
        return sums(condition)[1];
    }

    @Override
    public Double queryTotalRt(ArmorCondition condition) {
        return sums(condition)[0];
    }

    /**
     * The summed response time divided by the requests; 0 without requests.
     */
    @Override
    public Double queryAvgRtVal(ArmorCondition condition) {
        double[] sums = sums(condition);
        // For example, totalRt 4,500 and totalQps 90 give 50 ms.
        return sums[1] == 0 ? 0d : sums[0] / sums[1];
    }

    /**
     * The requests divided by the window's whole seconds.
     */
    @Override
    public Double queryThroughputVal(ArmorCondition condition) {
        // Integer division drops the part of a second: a 90,500 ms window counts as 90 s, and
        // 1,800 requests then give 20 per second.
        long seconds = (condition.getEnd().getTime() - condition.getStart().getTime()) / 1000;
        return sums(condition)[1] / seconds;
    }

    /**
     * The minutes of the window that hold reports (keys: epoch ms of the minute's start), each
     * with the sum of each field.
     */
    private List<? extends Histogram.Bucket> minutes(ArmorCondition condition, String... fields) {
        // minDocCount(1) leaves out minutes without reports, so the series skips quiet minutes
        // instead of showing zeros.
        HistogramAggregationBuilder histogram = AggregationBuilders.histogram(MINUTE).field("timestamp").interval(MINUTE_MS).minDocCount(1);
        for (String field : fields) {
            histogram.subAggregation(AggregationBuilders.sum(field).field(field));
        }
        Aggregations aggregations = search(condition, histogram).getAggregations();
        // A response without aggregations gives an empty list. Other errors propagate to the
        // caller's catch.
        return aggregations == null ? new ArrayList<>() : ((Histogram) aggregations.get(MINUTE)).getBuckets();
    }

    /**
     * The summed totalRt and totalQps of the window; zeros when the query fails.
     */
    private double[] sums(ArmorCondition condition) {
        try {
            // Both sums come from one search and are returned as {totalRt, totalQps}.
            Aggregations aggregations = search(condition, AggregationBuilders.sum(TOTAL_RT).field(TOTAL_RT),
                    AggregationBuilders.sum(TOTAL_QPS).field(TOTAL_QPS)).getAggregations();
            if (aggregations == null) {
                return new double[]{0d, 0d};
            }
            return new double[]{((Sum) aggregations.get(TOTAL_RT)).getValue(), ((Sum) aggregations.get(TOTAL_QPS)).getValue()};
        } catch (Exception e) {
            logger.error("Query armor totals from es failed", e);
            return new double[]{0d, 0d};
        }
    }

    private SearchResponse search(ArmorCondition condition, AggregationBuilder... aggregations) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("timestamp").gte(condition.getStart().getTime()).lte(condition.getEnd().getTime()));
        // The .keyword subfields match the whole value exactly; a null or empty filter is left
        // out.
        if (StringUtils.isNotEmpty(condition.getAppName())) {
            query.filter(QueryBuilders.termQuery("appName.keyword", condition.getAppName()));
        }
        if (StringUtils.isNotEmpty(condition.getInstanceId())) {
            query.filter(QueryBuilders.termQuery("instanceId.keyword", condition.getInstanceId()));
        }
        if (StringUtils.isNotEmpty(condition.getIp())) {
            query.filter(QueryBuilders.termQuery("ip.keyword", condition.getIp()));
        }
        // size(0) returns no hits, only the aggregations.
        SearchSourceBuilder source = new SearchSourceBuilder().size(0).query(query);
        for (AggregationBuilder aggregation : aggregations) {
            source.aggregation(aggregation);
        }
        String prefix = Instance.getClusterName().toLowerCase(Locale.ROOT) + ARMOR_INDEX_KEYWORD;
        // The index list follows the server's local days from MetricsUtils.getIndices, while the
        // range compares epoch ms.
        SearchRequest request = new SearchRequest(MetricsUtils.getIndices(prefix, condition.getStart(), condition.getEnd()))
                .source(source).indicesOptions(IndicesOptions.fromOptions(true, true, false, false));
        return EsClient.getClient().search(request, RequestOptions.DEFAULT);
    }
}
