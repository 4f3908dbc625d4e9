package kd.bos.government.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Stand-in for the host's kd.bos.government.storage.Storage: the governance data the platform
 * reports, read from Elasticsearch (setting gov.storage.es.hosts, "host:port,...", by default the
 * local node on es.http.port). Governance events are documents of the index monitor_event_data:
 * eventType, description, traceId, userName, clusterName, ip, timestamp (epoch ms).
 */
public class Storage {
    static final String EVENT_INDEX = "monitor_event_data";

    private volatile RestHighLevelClient client;

    RestHighLevelClient client() {
        if (client == null) {
            synchronized (this) {
                if (client == null) {
                    String hosts = System.getProperty("gov.storage.es.hosts", "127.0.0.1:" + System.getProperty("es.http.port"));
                    List<HttpHost> httpHosts = new ArrayList<>();
                    for (String host : hosts.split(",")) {
                        httpHosts.add(HttpHost.create(host.trim()));
                    }
                    client = new RestHighLevelClient(RestClient.builder(httpHosts.toArray(new HttpHost[0])));
                }
            }
        }
        return client;
    }

    /**
     * The events from from to to, newest first. Params: eventType, traceId (exact), pageNum (from
     * 1), pageSize. Replies list (the documents) and total.
     */
    public Map<String, Object> queryEventData(Date from, Date to, Map<String, String> params) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()));
        for (String field : new String[]{"eventType", "traceId"}) {
            if (params.get(field) != null && !params.get(field).isEmpty()) {
                query.filter(QueryBuilders.termQuery(field + ".keyword", params.get(field)));
            }
        }
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "20"));
        int pageNum = Integer.parseInt(params.getOrDefault("pageNum", "1"));
        SearchRequest request = new SearchRequest(EVENT_INDEX).indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder().query(query).sort(SortBuilders.fieldSort("timestamp").order(SortOrder.DESC).unmappedType("long"))
                        .from((pageNum - 1) * pageSize).size(pageSize));
        try {
            SearchResponse response = client().search(request, RequestOptions.DEFAULT);
            List<Map<String, Object>> list = new ArrayList<>();
            for (SearchHit hit : response.getHits().getHits()) {
                list.add(hit.getSourceAsMap());
            }
            Map<String, Object> result = new HashMap<>(2);
            result.put("list", list);
            result.put("total", response.getHits().getTotalHits());
            return result;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
