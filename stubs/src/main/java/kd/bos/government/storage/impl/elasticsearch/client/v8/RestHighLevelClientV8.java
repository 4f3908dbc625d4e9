package kd.bos.government.storage.impl.elasticsearch.client.v8;

import java.io.IOException;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;

/**
 * Stand-in for the host's kd.bos.government.storage.impl.elasticsearch.client.v8.RestHighLevelClientV8:
 * the high-level client for a cluster of the given major version. The local node is 6.8, which the
 * 6.8 client speaks to as it is.
 */
public class RestHighLevelClientV8 extends RestHighLevelClient {

    public RestHighLevelClientV8(RestClientBuilder builder, int version) {
        super(builder);
    }

    public SearchResponse search(SearchRequest request) throws IOException {
        return search(request, RequestOptions.DEFAULT);
    }
}
