package kd.bos.elasticsearch.client;

import java.io.IOException;

import org.elasticsearch.client.Request;
import org.elasticsearch.client.Response;
import org.elasticsearch.client.RestClient;

/**
 * Stand-in for the host's kd.bos.elasticsearch.client.ESRestClient: the low-level REST client of
 * an Elasticsearch cluster (here the embedded node).
 */
public class ESRestClient implements AutoCloseable {
    private final RestClient client;

    public ESRestClient(RestClient client) {
        this.client = client;
    }

    public Response execute(Request request) throws IOException {
        return client.performRequest(request);
    }

    @Override
    public void close() throws IOException {
        client.close();
    }
}
