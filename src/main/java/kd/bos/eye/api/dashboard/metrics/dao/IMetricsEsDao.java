/*
 * Reads metric documents selected by a MetricsCondition. Three methods reduce a metric to one
 * BaseMetricsResult and one returns a list of raw samples. The last overload runs a caller-built
 * SearchSourceBuilder under the same condition and returns the response unparsed.
 */
package kd.bos.eye.api.dashboard.metrics.dao;

import java.util.List;

import kd.bos.eye.api.dashboard.metrics.entity.BaseMetricsResult;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsCondition;
import kd.bos.eye.api.dashboard.metrics.entity.MetricsResultData;

import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.search.builder.SearchSourceBuilder;

/**
 * Queries of the metric documents in Elasticsearch.
 */
public interface IMetricsEsDao {

    BaseMetricsResult queryMetricsMax(MetricsCondition queryCondition);

    BaseMetricsResult queryMetricsAvg(MetricsCondition queryCondition);

    BaseMetricsResult queryMetricsRealTime(MetricsCondition queryCondition);

    List<MetricsResultData> queryMetricsRange(MetricsCondition queryCondition);

    SearchResponse queryMetricsRange(MetricsCondition queryCondition, SearchSourceBuilder sourceBuilder);
}
