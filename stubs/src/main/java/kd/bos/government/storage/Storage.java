package kd.bos.government.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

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
import org.elasticsearch.search.aggregations.AggregationBuilders;
import org.elasticsearch.search.aggregations.BucketOrder;
import org.elasticsearch.search.aggregations.bucket.terms.Terms;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortBuilders;
import org.elasticsearch.search.sort.SortOrder;

/**
 * Stand-in for the host's kd.bos.government.storage.Storage: the governance data the platform
 * reports, read from Elasticsearch (setting gov.storage.es.hosts, "host:port,...", by default the
 * local node on es.http.port). Governance events are documents of the index monitor_event_data:
 * eventType, description, traceId, userName, clusterName, ip, timestamp (epoch ms).
 * Trace spans are documents of the index monitor_trace_span: traceId, id (the span id), parentId
 * (absent on a root span), name (the operation), serviceName (the app), ip, port, kind (SERVER,
 * CLIENT or absent for a local span), timestamp (start, epoch ms), duration (ms) and tags (an
 * object of strings, e.g. remoteUrl, sql, error).
 * Samples of the tenants' use of the shared resource queues are documents of the index
 * monitor_tenant_metrics: timestamp (epoch ms), appName, ip, instanceId, resourceName, accountId and
 * the numbers active, waiting and rejected of the account in the queue.
 */
public class Storage {
    static final String EVENT_INDEX = "monitor_event_data";
    static final String TRACE_INDEX = "monitor_trace_span";
    static final String TENANT_METRICS_INDEX = "monitor_tenant_metrics";
    private static final long TENANT_METRICS_DEFAULT_RANGE = 30 * 60 * 1000L;
    private static final int MAX_TENANT_SAMPLES = 10000;
    private static final int MAX_TRACE_SPANS = 10000;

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

    /**
     * The tenant samples, oldest first (at most 10000), with the params: startTime and endTime
     * (epoch ms; by default the last 30 minutes), appName, ip, resourceName and accountId (exact).
     */
    public JSONArray queryTenantMetrics(Map<String, Object> params) {
        Map<String, Object> given = params == null ? Collections.emptyMap() : params;
        long end = given.get("endTime") == null ? System.currentTimeMillis() : Long.parseLong(String.valueOf(given.get("endTime")));
        long start = given.get("startTime") == null ? end - TENANT_METRICS_DEFAULT_RANGE : Long.parseLong(String.valueOf(given.get("startTime")));
        BoolQueryBuilder query = QueryBuilders.boolQuery().filter(QueryBuilders.rangeQuery("timestamp").gte(start).lte(end));
        for (String field : new String[]{"appName", "ip", "resourceName", "accountId"}) {
            Object value = given.get(field);
            if (value != null && !String.valueOf(value).isEmpty()) {
                query.filter(QueryBuilders.termQuery(field + ".keyword", String.valueOf(value)));
            }
        }
        SearchRequest request = new SearchRequest(TENANT_METRICS_INDEX).indicesOptions(IndicesOptions.lenientExpandOpen())
                .source(new SearchSourceBuilder().query(query).size(MAX_TENANT_SAMPLES)
                        .sort(SortBuilders.fieldSort("timestamp").order(SortOrder.ASC).unmappedType("long")));
        try {
            JSONArray rows = new JSONArray();
            for (SearchHit hit : client().search(request, RequestOptions.DEFAULT).getHits().getHits()) {
                rows.add(new JSONObject(hit.getSourceAsMap()));
            }
            return rows;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The spans from from to to, newest first, with the filters of params: traceId, serviceName,
     * name, ip (exact), minDuration and maxDuration (ms), annotationQuery ("key=value and key" on
     * the tags), pageNum (from 1) and pageSize (default 100). Replies total and list. When the
     * setting monitor.trace.query.optimize is on (the default) list holds the span documents and
     * statMap the number of spans of each serviceName over the whole range; else list is the
     * SearchHit[] of the page.
     */
    public Map<String, Object> traceList(Date from, Date to, Map<String, String> params) {
        boolean optimize = Boolean.parseBoolean(System.getProperty("monitor.trace.query.optimize", "true"));
        int pageSize = Integer.parseInt(param(params, "pageSize", "100"));
        int pageNum = Integer.parseInt(param(params, "pageNum", "1"));
        SearchSourceBuilder source = new SearchSourceBuilder().query(traceQuery(from, to, params))
                .sort(SortBuilders.fieldSort("timestamp").order(SortOrder.DESC).unmappedType("long"))
                .from((pageNum - 1) * pageSize).size(pageSize);
        if (optimize) {
            source.aggregation(AggregationBuilders.terms("statMap").field("serviceName.keyword").size(1000));
        }
        SearchResponse response = search(source);
        Map<String, Object> result = new HashMap<>(4);
        result.put("total", response.getHits().getTotalHits());
        if (optimize) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (SearchHit hit : response.getHits().getHits()) {
                list.add(hit.getSourceAsMap());
            }
            result.put("list", list);
            result.put("statMap", termCounts(response, "statMap"));
        } else {
            result.put("list", response.getHits().getHits());
        }
        return result;
    }

    /**
     * The ids of the traces, newest first, that have a span from from to to passing the filters of
     * params (as in traceList); at most limit.
     */
    public List<String> traceIds(Date from, Date to, Map<String, String> params, int limit) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(traceQuery(from, to, params)).size(0)
                .aggregation(AggregationBuilders.terms("traces").field("traceId.keyword").size(limit)
                        .order(BucketOrder.aggregation("start", false))
                        .subAggregation(AggregationBuilders.max("start").field("timestamp")));
        return new ArrayList<>(termCounts(search(source), "traces").keySet());
    }

    /**
     * All span documents of the given traces, oldest first.
     */
    public List<Map<String, Object>> traceSpans(Collection<String> traceIds) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(QueryBuilders.termsQuery("traceId.keyword", traceIds))
                .sort(SortBuilders.fieldSort("timestamp").order(SortOrder.ASC).unmappedType("long")).size(MAX_TRACE_SPANS);
        List<Map<String, Object>> spans = new ArrayList<>();
        for (SearchHit hit : search(source).getHits().getHits()) {
            spans.add(hit.getSourceAsMap());
        }
        return spans;
    }

    /**
     * The names of the services that reported spans, sorted.
     */
    public List<String> traceServices() {
        SearchSourceBuilder source = new SearchSourceBuilder().size(0)
                .aggregation(AggregationBuilders.terms("services").field("serviceName.keyword").size(1000));
        List<String> services = new ArrayList<>(termCounts(search(source), "services").keySet());
        Collections.sort(services);
        return services;
    }

    /**
     * The span names of a service, sorted.
     */
    public List<String> traceSpanNames(String serviceName) {
        SearchSourceBuilder source = new SearchSourceBuilder().query(QueryBuilders.termQuery("serviceName.keyword", serviceName)).size(0)
                .aggregation(AggregationBuilders.terms("names").field("name.keyword").size(1000));
        List<String> names = new ArrayList<>(termCounts(search(source), "names").keySet());
        Collections.sort(names);
        return names;
    }

    private BoolQueryBuilder traceQuery(Date from, Date to, Map<String, String> params) {
        BoolQueryBuilder query = QueryBuilders.boolQuery()
                .filter(QueryBuilders.rangeQuery("timestamp").gte(from.getTime()).lte(to.getTime()));
        for (String field : new String[]{"traceId", "serviceName", "name", "ip"}) {
            String value = param(params, field, "");
            if (!value.isEmpty()) {
                query.filter(QueryBuilders.termQuery(field + ".keyword", value));
            }
        }
        String minDuration = param(params, "minDuration", "");
        String maxDuration = param(params, "maxDuration", "");
        if (!minDuration.isEmpty()) {
            query.filter(QueryBuilders.rangeQuery("duration").gte(Long.parseLong(minDuration)));
        }
        if (!maxDuration.isEmpty()) {
            query.filter(QueryBuilders.rangeQuery("duration").lte(Long.parseLong(maxDuration)));
        }
        for (String term : param(params, "annotationQuery", "").split(" and ")) {
            int eq = term.indexOf('=');
            if (eq > 0) {
                query.filter(QueryBuilders.termQuery("tags." + term.substring(0, eq).trim() + ".keyword", term.substring(eq + 1).trim()));
            } else if (!term.trim().isEmpty()) {
                query.filter(QueryBuilders.existsQuery("tags." + term.trim()));
            }
        }
        return query;
    }

    /**
     * A parameter as text: values of a JSON body may be numbers.
     */
    private static String param(Map<String, String> params, String key, String defaultValue) {
        Object value = params.get(key);
        return value == null ? defaultValue : String.valueOf(value);
    }

    private SearchResponse search(SearchSourceBuilder source) {
        SearchRequest request = new SearchRequest(TRACE_INDEX).indicesOptions(IndicesOptions.lenientExpandOpen()).source(source);
        try {
            return client().search(request, RequestOptions.DEFAULT);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The buckets of a terms aggregation, in their order; empty when the index is missing.
     */
    private static Map<String, Long> termCounts(SearchResponse response, String name) {
        Map<String, Long> counts = new LinkedHashMap<>();
        Terms terms = response.getAggregations() == null ? null : response.getAggregations().get(name);
        if (terms != null) {
            for (Terms.Bucket bucket : terms.getBuckets()) {
                counts.put(bucket.getKeyAsString(), bucket.getDocCount());
            }
        }
        return counts;
    }
}
