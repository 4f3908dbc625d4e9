/*
 * Wraps EsClient to run an Elasticsearch search. On failure it logs the error and returns an empty
 * SearchResponse instead of throwing. The client is taken at construction and closed in the
 * finally block after every search, whether it succeeds or fails.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import kd.bos.eye.api.dashboard.es.EsClient;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;

public class DashboardEsClientImpl implements IDashboardEsClient {


    private static final Log logger = LogFactory.getLog(DashboardEsClientImpl.class);

    private EsClient esClient;

    public DashboardEsClientImpl() {
        this.esClient = EsClient.getClient();
    }

    @Override
    public SearchResponse search(SearchRequest request, RequestOptions requestOptions) {
        try {
            return esClient.search(request, requestOptions);
        } catch (Exception e) {
            logger.error("Query metrics error,msg={}", e.getMessage());
        } finally {
            // An error while closing is logged and swallowed, so it cannot replace the search
            // result or the fallback.
            try {
                esClient.close();
            } catch (Exception e) {
                logger.error(e);
            }

        }
        // Reached only when the search threw; callers receive an empty response rather than an
        // exception.
        return new SearchResponse();
    }

    public void close() {
        esClient.close();
    }
}
