/*
 * Reads log rows for the export from Elasticsearch indices with the scroll API, in pages of 10000
 * sorted by the time field, newest first. The constructor parses the URL, decodes the password and
 * builds a REST client with fixed timeouts and optional basic credentials. The first nextBatch
 * call runs the search and keeps the scroll id, and later calls continue that scroll. An empty
 * page or a failure clears the scroll context. Each hit's source map becomes a LogDataRow whose
 * time is shifted to the system time zone and whose source is this exporter. close clears any open
 * scroll and closes the client.
 */
package kd.bos.eye.api.logexport.logdatasource;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.logexport.LogDataRow;
import kd.bos.eye.api.logexport.LogExportConst;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.log4j.Logger;
import org.elasticsearch.action.search.ClearScrollRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.action.search.SearchScrollRequest;
import org.elasticsearch.action.support.IndicesOptions;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.index.query.BoolQueryBuilder;
import org.elasticsearch.search.SearchHit;
import org.elasticsearch.search.builder.SearchSourceBuilder;
import org.elasticsearch.search.sort.SortOrder;

public class ESExporter implements ILogExporter {
    private static final Logger log = Logger.getLogger(ESExporter.class);
    /**
     * This keep-alive is sent with the search and with every scroll request, so each nextBatch
     * call must follow the previous one within five minutes for the scroll context to still exist.
     */
    private static final String SCROLL_TIMEOUT = "5m";
    private final ESConfig esConfig;
    private final int batchSize;
    private final BoolQueryBuilder boolQueryBuilder;
    private RestHighLevelClient restHighLevelClient;
    /**
     * Null means no scroll is open; the next nextBatch call then starts a new search.
     */
    private String scrollId;

    public ESExporter(String url, String[] indices, String username, String password,
                      BoolQueryBuilder boolQueryBuilder) throws URISyntaxException {
        // 解析ES URL
        UrlInfo urlInfo = parseEsUrl(url);
        // 密码解密
        password = Encrypters.decode(password);
        this.esConfig = new ESConfig(
                url,
                urlInfo.getProtocol(),
                urlInfo.getHost(),
                urlInfo.getPort(),
                indices,
                username,
                password
        );
        // The same value sets the page size of the search and the initial capacity of each batch
        // list.
        this.batchSize = 10000;
        this.boolQueryBuilder = boolQueryBuilder;
        // The client is built here, so a URL that fails to parse throws before any client exists.
        initESClient();
    }

    /**
     * 解析ES URL，获取协议、主机、端口信息
     *
     * @param url ES连接地址，格式如：http://localhost:9200
     * @return UrlInfo对象，包含协议、主机、端口信息
     * @throws URISyntaxException URL格式错误
     */
    private UrlInfo parseEsUrl(String url) throws URISyntaxException {
        URI uri = new URI(url);
        String protocol = uri.getScheme();
        String host = uri.getHost();
        // URI.getPort returns -1 when the URL gives no port, and that value is passed to the HTTP
        // host unchanged.
        int port = uri.getPort();
        return new UrlInfo(protocol, host, port);
    }

    /**
     * 初始化Elasticsearch客户端，配置连接信息、超时设置和认证信息
     * 该方法会创建HttpHost实例，配置REST客户端构建器，设置超时时间，并在提供用户名密码时启用身份验证
     */
    private void initESClient() {
        HttpHost httpHost = new HttpHost(
                esConfig.host,
                esConfig.port,
                esConfig.protocol
        );
        RestClientBuilder restClientBuilder = RestClient.builder(httpHost);
        // Connect and socket timeouts are 5000 and 30000 milliseconds, taken from ESConfig.
        restClientBuilder.setRequestConfigCallback(requestConfigBuilder -> requestConfigBuilder.setConnectTimeout(esConfig.connectTimeout).setSocketTimeout(esConfig.socketTimeout));
        // Credentials are added only with a non-empty user name and a non-null password; otherwise
        // requests carry no basic authentication.
        if (esConfig.username != null && !esConfig.username.isEmpty() && esConfig.password != null) {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials(esConfig.username,
                    esConfig.password);
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            // AuthScope.ANY applies the credentials to whatever host and port the client contacts.
            credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            restClientBuilder.setHttpClientConfigCallback(
                    httpClientBuilder -> httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider));
        }
        this.restHighLevelClient = new RestHighLevelClient(restClientBuilder);
    }

    /**
     * Replaces the client built by the constructor; close() closes whichever client is set at that
     * time.
     */
    public void setRestHighLevelClient(RestHighLevelClient restHighLevelClient) {
        this.restHighLevelClient = restHighLevelClient;
    }

    /**
     * 查询ES下一批数据，每批最大1W条，转换为统一日志格式
     */
    @Override
    public List<LogDataRow> nextBatch() throws Exception {
        List<LogDataRow> batch = new ArrayList<>(batchSize);
        // An empty list here makes the merge treat this source as exhausted.
        if (restHighLevelClient == null) {
            log.error("ES restHighLevelClient is null! ");
            return batch;
        }
        try {
            // The first call opens the scroll with the query, the page size and descending time
            // order, which gives the newest-first order the merge relies on.
            if (scrollId == null) {
                SearchRequest searchRequest = new SearchRequest(esConfig.indices);
                searchRequest.scroll(SCROLL_TIMEOUT);
                SearchSourceBuilder searchSourceBuilder = new SearchSourceBuilder();
                // 添加日志查询条件
                searchSourceBuilder.query(boolQueryBuilder);
                // 指定每次查询的批量大小
                searchSourceBuilder.size(batchSize);
                // 设置为时间排序，按时间降序
                searchSourceBuilder.sort("time", SortOrder.DESC);
                searchRequest.source(searchSourceBuilder);
                // LENIENT_EXPAND_OPEN ignores unavailable indices and expands wildcards to open
                // indices, so a pattern that matches nothing does not fail the search.
                IndicesOptions options = IndicesOptions.LENIENT_EXPAND_OPEN;
                searchRequest.indicesOptions(options);
                SearchResponse searchResponse = restHighLevelClient.search(searchRequest, RequestOptions.DEFAULT);
                // The id is kept even when the first page is empty; that scroll is then cleared by
                // close().
                scrollId = searchResponse.getScrollId();
                parseSearchHitsToBatch(searchResponse, batch);
            } else {
                SearchScrollRequest scrollRequest = new SearchScrollRequest(scrollId);
                // Each scroll request renews the keep-alive for another five minutes.
                scrollRequest.scroll(SCROLL_TIMEOUT);
                SearchResponse scrollResponse = restHighLevelClient.scroll(scrollRequest, RequestOptions.DEFAULT);
                scrollId = scrollResponse.getScrollId();
                parseSearchHitsToBatch(scrollResponse, batch);
                // An empty page ends the scroll, and its context is cleared at once; a further
                // call would start the search again from the first page.
                if (scrollResponse.getHits().getHits().length == 0) {
                    clearScrollContext();
                    scrollId = null;
                }
            }
            return batch;
        } catch (Exception e) {
            // On any failure the scroll is cleared and forgotten before the exception is rethrown,
            // so no server-side context is left waiting for the keep-alive.
            clearScrollContext();
            scrollId = null;
            throw e;
        }
    }

    private void parseSearchHitsToBatch(SearchResponse searchResponse, List<LogDataRow> batch) {
        // Hits are appended in response order, which follows the descending time sort.
        for (SearchHit hit : searchResponse.getHits().getHits()) {
            Map<String, Object> sourceMap = hit.getSourceAsMap();
            batch.add(buildLogDataRowFromSourceMap(sourceMap));
        }
    }

    /**
     * An IOException while clearing is logged rather than thrown, so the catch block in nextBatch
     * still rethrows the original I/O failure.
     */
    private void clearScrollContext() {
        // 空值判空
        if (scrollId == null) {
            return;
        }
        try {
            ClearScrollRequest clearScrollRequest = new ClearScrollRequest();
            clearScrollRequest.addScrollId(scrollId);
            restHighLevelClient.clearScroll(clearScrollRequest, RequestOptions.DEFAULT);
        } catch (IOException e) {
            log.error("ES clear scroll context error, scrollId: " + scrollId, e);
        }
    }

    /**
     * 转换逻辑与CK一致，适配ES返回的Map结构
     */
    private LogDataRow buildLogDataRowFromSourceMap(Map<String, Object> sourceMap) {
        LogDataRow row = new LogDataRow();
        handleTimeField(sourceMap, row);
        String className = getStrValueFromMap(sourceMap, "className");
        Integer line = sourceMap.get("line") != null ? Integer.parseInt(sourceMap.get("line").toString()) : null;
        row.level = getStrValueFromMap(sourceMap, "level");
        row.codePosition = className + "(" + line + ")";
        String message1 = getStrValueFromMap(sourceMap, "message");
        String message2 = getStrValueFromMap(sourceMap, "message2");
        String stacktrace = getStrValueFromMap(sourceMap, "stacktrace");
        String stacktrace2 = getStrValueFromMap(sourceMap, "stacktrace2");
        // Missing parts contribute empty text through getStrValueFromMap, so message "x" with
        // stacktrace "y" and nothing else gives "xy".
        row.message = message1 + message2 + stacktrace + stacktrace2;
        row.cost = getStrValueFromMap(sourceMap, "cost");
        // Tag values are cast to String, and absent tags come out null, which formatLogRow prints
        // as empty.
        Map<?, ?> map = handleLogtagsField(sourceMap);
        row.appId = (String) map.get("appId");
        row.formId = (String) map.get("formId");
        row.formName = (String) map.get("formName");
        row.opKey = (String) map.get("opKey");
        row.opMethod = (String) map.get("opMethod");
        row.traceId = (String) map.get("traceId");
        row.userId = (String) map.get("userId");
        row.userName = (String) map.get("userName");
        row.tenantId = (String) map.get("tenantId");
        row.accountId = (String) map.get("accountId");
        row.instanceId = getStrValueFromMap(sourceMap, "instanceId");
        row.ip = getStrValueFromMap(sourceMap, "ip");
        row.setSource(this);
        return row;
    }

    /**
     * 从Map中安全地获取字符串值
     *
     * @param map ElasticSearch查询结果中的源数据Map
     * @param key 要获取的字段名
     * @return 字段对应的字符串值，如果字段不存在或值为null则返回空字符串
     */
    private String getStrValueFromMap(Map<String, Object> map, String key) {
        // Values are converted with toString and trimmed; an absent key or a null value gives
        // empty text.
        return (map != null && map.containsKey(key) && map.get(key) != null) ? map.get(key).toString().trim() : "";
    }

    /**
     * 处理时间字段，将ES返回的时间字符串转换为统一格式
     *
     * @param sourceMap ES查询结果的源数据Map
     * @param row       日志数据行对象，用于存储转换后的时间字段
     */
    private void handleTimeField(Map<String, Object> sourceMap, LogDataRow row) {
        String timeStr = getStrValueFromMap(sourceMap, "time");
        // With no time value, both oriTime and the display time are left unset.
        if (timeStr.isEmpty()) {
            return;
        }
        try {
            // 核心：解析带时区偏移的格式，转换为无时区LocalDateTime
            ZonedDateTime zonedDateTime = ZonedDateTime.parse(timeStr,
                    DateTimeFormatter.ISO_OFFSET_DATE_TIME);
            // The instant is shifted into the system default zone: a value at 01:00 with offset
            // +00:00 becomes 09:00 on a server running at UTC+8, and oriTime is built from that
            // local time.
            LocalDateTime localDateTime = zonedDateTime.withZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            row.oriTime = Timestamp.valueOf(localDateTime);
            row.time = LogExportConst.DATE_TIME_FORMATTER.format(localDateTime);
        } catch (Exception e) {
            // On a parse failure the raw string is kept as the display time and oriTime stays
            // unset.
            log.warn("handleTimeField failed: " + timeStr, e);
            // 解析失败时，用原始时间字符串填充
            row.time = timeStr;
        }
    }

    private Map<?, ?> handleLogtagsField(Map<String, Object> sourceMap) {
        Object logtagsObj = sourceMap.get("logtags");
        // A missing logtags entry gives an empty map, so every tag read from it is null.
        return logtagsObj == null ? new HashMap<>() : (Map<?, ?>) logtagsObj;
    }

    /**
     * 资源回收
     */
    @Override
    public void close() {
        // The scroll is cleared before the client is closed, because clearing needs a working
        // client.
        clearScrollContext();
        if (restHighLevelClient != null) {
            try {
                this.restHighLevelClient.close();
            } catch (IOException e) {
                log.error("es close error", e);
            }
        }
    }

    /**
     * Holds the scheme, host and port parsed from the connection URL.
     */
    private static class UrlInfo {
        private final String protocol;
        private final String host;
        private final int port;

        public UrlInfo(String protocol, String host, int port) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
        }

        public String getProtocol() {
            return protocol;
        }

        public String getHost() {
            return host;
        }

        public int getPort() {
            return port;
        }
    }

    /**
     * Holds the settings for building the client. The timeouts are always 5000 and 30000
     * milliseconds, and the raw URL is kept alongside its parsed parts.
     */
    private static class ESConfig {
        String url;
        String protocol;
        String host;
        int port;
        String[] indices;
        String username;
        String password;
        int connectTimeout;
        int socketTimeout;

        ESConfig(String url, String protocol, String host, int port, String[] indices, String username,
                 String password) {
            this.url = url;
            this.protocol = protocol;
            this.host = host;
            this.port = port;
            this.indices = indices;
            this.username = username;
            this.password = password;
            this.connectTimeout = 5000;
            this.socketTimeout = 30000;
        }
    }
}
