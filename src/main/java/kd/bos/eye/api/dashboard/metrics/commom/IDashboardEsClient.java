/*
 * Lets dashboard code run an Elasticsearch SearchRequest with given RequestOptions and get back
 * the SearchResponse, without naming a concrete client.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;

/**
 * Searches the metric indices for the dashboard widgets.
 */
public interface IDashboardEsClient {

    SearchResponse search(SearchRequest request, RequestOptions requestOptions);
}
