/*
 * Turns a LogQueryRequest into an Elasticsearch search body as a JSON string, used by the query,
 * count and export paths. Every set request field becomes a non-scoring filter combined with AND:
 * exact-term filters for most fields, contains-style wildcards for class names and keywords, and
 * an inclusive time range. The page start comes from the request, the page size is capped, and
 * results are ordered by time, newest first. The instance only holds the request; each call to
 * builder rebuilds the query from it.
 */
package kd.bos.eye.api.log;

import java.util.List;

import kd.bos.util.StringUtils;

import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.index.query.QueryBuilders;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

/**
 * elasitc 查询条件构建
 *
 */
public class QueryParamBuilder {

    /**
     * Class name whose entries count as slow-query logs; slow mode filters on it exactly.
     */
    private static final String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";

    /**
     * Suffix that targets the un-analysed sub-field, so term and wildcard filters match whole
     * stored values rather than tokens.
     */
    private static final String KEYWORD = ".keyword";

    private static final String LOG_TAGS = "logtags.";

    private LogQueryRequest queryRequest;

    private QueryParamBuilder(LogQueryRequest queryRequest) {
        this.queryRequest = queryRequest;
    }

    public static QueryParamBuilder build(LogQueryRequest queryRequest) {
        return new QueryParamBuilder(queryRequest);
    }

    /**
     * Returns only the source part as JSON: query, from, size and sort. The request's from and
     * size are used as given, apart from the cap.
     */
    public String builder() {
        SearchRequest searchRequest = new SearchRequest();
        SearchSourceBuilder sourceBuilder = new SearchSourceBuilder();
        BoolQueryBuilder boolQuery = getBoolQueryBuilder();
        sourceBuilder.query(boolQuery);
        sourceBuilder.from(queryRequest.getFrom());
        // Page size is capped at 5000, e.g. a requested 20000 becomes 5000, while 50 stays 50.
        sourceBuilder.size(Math.min(queryRequest.getSize(), 5000));
        sourceBuilder.sort("time", SortOrder.DESC);
        searchRequest.source(sourceBuilder);
        return sourceBuilder.toString();
    }

    public BoolQueryBuilder getBoolQueryBuilder() {
        // The property monitor.log.query.enableKeyword, true by default, decides whether fields
        // get the ".keyword" suffix; "false" makes every filter use the plain field names.
        String keyword = Boolean.parseBoolean(System.getProperty("monitor.log.query.enableKeyword", "true")) ? KEYWORD : "";
        BoolQueryBuilder boolQuery = QueryBuilders.boolQuery();

        if (StringUtils.isNotEmpty(queryRequest.getAppName())) {
            boolQuery.filter(QueryBuilders.termQuery("appName" + keyword, queryRequest.getAppName()));
        }

        // Slow mode ignores the request's className and pins the slow-log class instead.
        if (queryRequest.isSlowQuery()) {
            boolQuery.filter(QueryBuilders.termQuery("className" + keyword, SLOW_LOGGER_CLASSNAME));
            // A cost of zero or less adds no cost filter; otherwise only entries with cost
            // strictly greater than it match.
            if (queryRequest.getCost() > 0) {
                boolQuery.filter(QueryBuilders.rangeQuery("cost").gt(queryRequest.getCost()));
            }
            if (StringUtils.isNotEmpty(queryRequest.getSlowQueryType())) {
                boolQuery.filter(
                    QueryBuilders.wildcardQuery("message" + keyword, "*" + queryRequest.getSlowQueryType() + "*"));
            }
        } else {
            // Outside slow mode the class name matches anywhere within the stored value, e.g.
            // "Query" matches any class name containing Query.
            if (StringUtils.isNotEmpty(queryRequest.getClassName())) {
                boolQuery.filter(
                    QueryBuilders.wildcardQuery("className" + keyword, "*" + queryRequest.getClassName() + "*"));
            }

        }

        if (StringUtils.isNotEmpty(queryRequest.getIp())) {
            boolQuery.filter(QueryBuilders.termQuery("ip" + keyword, queryRequest.getIp()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getInstanceId())) {
            boolQuery.filter(QueryBuilders.termQuery("instanceId" + keyword, queryRequest.getInstanceId()));
        }

        if (StringUtils.isNotEmpty(queryRequest.getMethodName())) {
            boolQuery.filter(QueryBuilders.termQuery("methodName" + keyword, queryRequest.getMethodName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getLevel())) {
            boolQuery.filter(QueryBuilders.termQuery("level" + keyword, queryRequest.getLevel()));
        }

        // logtags
        if (StringUtils.isNotEmpty(queryRequest.getAppId())) {
            // These fields sit under the nested logtags object, so each name gets the "logtags."
            // prefix.
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "appId" + keyword, queryRequest.getAppId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getUserName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userName" + keyword, queryRequest.getUserName()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTenantId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "tenantId" + keyword, queryRequest.getTenantId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getOpKey())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opKey" + keyword, queryRequest.getOpKey()));
        }

        if (StringUtils.isNotEmpty(queryRequest.getOpMethod())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "opMethod" + keyword, queryRequest.getOpMethod()));
        }

        if (StringUtils.isNotEmpty(queryRequest.getUserID())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "userId" + keyword, queryRequest.getUserID()));
        }

        if (StringUtils.isNotEmpty(queryRequest.getAccountId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "accountId" + keyword, queryRequest.getAccountId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getTraceId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "traceId" + keyword, queryRequest.getTraceId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormId())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formId" + keyword, queryRequest.getFormId()));
        }
        if (StringUtils.isNotEmpty(queryRequest.getFormName())) {
            boolQuery.filter(QueryBuilders.termQuery(LOG_TAGS + "formName" + keyword, queryRequest.getFormName()));
        }

        List<String> time = queryRequest.getTime();
        // Both ends are inclusive, and the strings pass through unchanged, so they must be in a
        // form the time field accepts; fewer than two entries throws here.
        boolQuery.filter(QueryBuilders.rangeQuery("time").gte(time.get(0)).lte(time.get(1)));

        String keywords = queryRequest.getKeyword();
        if (StringUtils.isNotEmpty(keywords)) {

            // Keywords are split on "||", e.g. "timeout||NPE" gives two keys; each non-empty key
            // adds four contains-wildcards over message, message2, stacktrace and stacktrace2.
            String[] keys = keywords.split("\\|\\|");
            BoolQueryBuilder keyQueryBuilder = QueryBuilders.boolQuery();
            for (String key : keys) {
                if(StringUtils.isNotEmpty(key)){
                    String keyStr = "*" + key + "*";
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("message" + keyword, keyStr));
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("message2" + keyword, keyStr));
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("stacktrace" + keyword, keyStr));
                    keyQueryBuilder.should(QueryBuilders.wildcardQuery("stacktrace2" + keyword, keyStr));
                }
            }
            // A bool holding only should clauses needs at least one to match, so a hit needs any
            // key in any of the four fields; input made only of separators leaves it empty, which
            // adds no condition.
            boolQuery.filter(keyQueryBuilder);

        }
        return boolQuery;
    }
}
