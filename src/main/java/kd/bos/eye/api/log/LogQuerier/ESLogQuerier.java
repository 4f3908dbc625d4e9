/*
 * Runs log searches and counts against Elasticsearch over HTTP or HTTPS, turning a request's time
 * range into daily index names to search. Both query and count first check whether every data
 * source shares one cluster and the same credentials; if so, one search covers all index prefixes,
 * otherwise each source is searched on its own and the hits are merged and trimmed, or the totals
 * summed. Every search goes through execute, which rotates over a source's comma-separated URLs
 * using a process-wide counter, builds a new client for each attempt and posts the query JSON.
 * Building a client also caches each URL's major server version in a shared map, and HTTPS clients
 * with a certificate path reload one shared trust store.
 */
package kd.bos.eye.api.log.LogQuerier;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLContext;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.Asserts;
import org.apache.http.util.EntityUtils;

public class ESLogQuerier implements LogQuerier {

    public static final String TOTAL = "total";
    public static final String HITS = "hits";
    public static final String TIME = "time";
    public static final String ID = "_id";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Request start and end times must match this pattern; getIndices parses them in UTC, with the
     * trailing Z as a literal character.
     */
    public static final String FORMAT_PARRERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Major server version keyed by the data source's full URL string, filled by
     * initESServerVersion and shared by all threads and instances.
     */
    private static final Map<String, Integer> esServerMap = new ConcurrentHashMap<>(2);
    private static final String ES_CERTIFICATE_PD = "monitor.es.certificate.password";
    private static final String ES_HTTP_CONNECTION_TIMEOUT = "monitor.es.connection.timeout";
    private static final String ES_HTTP_SOCKET_CONNECTION_TIMEOUT = "monitor.es.socket.connection.timeout";

    private static final String HTTPS_SCHEMA = "https";
    private static final String HTTP_SCHEMA = "http";

    private static KeyStore trustStore;

    static {
        try {
            // Stays null only if the platform has no JKS keystore type; createHttpsClient asserts
            // it is non-null before any HTTPS client is built.
            trustStore = KeyStore.getInstance("jks");
        } catch (KeyStoreException e) {
            trustStore = null; // not Required by "http"
        }
    }


    /**
     * Start position in a source's URL list, shared by every data source and thread; execute
     * reduces it modulo the list length, so a value advanced for a longer list still gives a valid
     * slot.
     */
    private static final AtomicInteger currentIndex;

    static {
        currentIndex = new AtomicInteger(0);
    }

    /**
     * The same-cluster path sends one search over every prefix; otherwise each source is searched
     * with the same queryJson and its hits are merged into a single response.
     */
    @Override
    public String query(LogQueryRequest logQueryRequest, String queryJson, List<LogDataSourceInfo> logDataSourceInfos) throws IOException {
        if (isSameEsService(logDataSourceInfos)) {
            List<String> indexPrefixes = new ArrayList<>(1);
            for (LogDataSourceInfo info : logDataSourceInfos) {
                indexPrefixes.add(info.getIndex());
            }
            // All sources match on URL, credentials and certificate here, so the first one's
            // connection settings serve for the whole combined index list.
            LogDataSourceInfo info = logDataSourceInfos.get(0);
            String indices = getIndices(logQueryRequest.getTime().get(0), logQueryRequest.getTime().get(1),
                    indexPrefixes.toArray(new String[0]));
            return execute(info, indices, queryJson);
        } else {
            JSONObject resultJsonObject = new JSONObject();
            int querySize = logQueryRequest.getSize();
            //如果存在跨集群查询，要考虑rang查询及size
            List<JSONObject> dataList = new ArrayList<>(querySize);
            for (LogDataSourceInfo info : logDataSourceInfos) {
                String indices = getIndices(logQueryRequest.getTime().get(0), logQueryRequest.getTime().get(1),
                        info.getIndex());
                String responseJson = execute(info, indices, queryJson);
                JSONObject jsonObject = JSONObject.parseObject(responseJson);

                // Reads the hits array nested inside the top-level hits object of the search
                // response.
                JSONArray arrays = jsonObject.getJSONObject(HITS).getJSONArray(HITS);
                int arraySize = arrays.size();
                for (int i = 0; i < arraySize; i++) {
                    dataList.add(arrays.getJSONObject(i));
                }
                // Trimming after every source keeps at most querySize hits in memory; sorting
                // before the cut decides which hits survive, as LogQueryUtils.sort orders them.
                int dataSize = dataList.size();
                if (dataSize > querySize) {
                    LogQueryUtils.sort(dataList);
                    dataList.subList(querySize, dataSize).clear();
                }
                // The envelope of the last source searched is kept, so every field other than the
                // merged hits array, totals included, comes from that source alone.
                resultJsonObject = jsonObject;
            }
            // Sorts once more, because the final source's hits may have been appended without a
            // trim when the list stayed within querySize.
            LogQueryUtils.sort(dataList);

            JSONArray dataJsonArray = new JSONArray();
            dataJsonArray.addAll(dataList);
            // Replaces the last source's own hits with the merged and trimmed list before the
            // response is serialised.
            JSONObject hitsJsonObject = resultJsonObject.getJSONObject(HITS);
            hitsJsonObject.put(HITS, dataJsonArray);

            return resultJsonObject.toString();
        }
    }

    /**
     * Totals come from the same search used by query; across different clusters the per-source
     * totals are simply added together.
     */
    @Override
    public int count(LogQueryRequest logQueryRequest, String queryJson, List<LogDataSourceInfo> logDataSourceInfos) throws IOException {
        int total = 0;
        if (isSameEsService(logDataSourceInfos)) {
            List<String> indexPrefixes = new ArrayList<>(1);
            for (LogDataSourceInfo info : logDataSourceInfos) {
                indexPrefixes.add(info.getIndex());
            }
            LogDataSourceInfo info = logDataSourceInfos.get(0);
            String indices = getIndices(logQueryRequest.getTime().get(0), logQueryRequest.getTime().get(1),
                    indexPrefixes.toArray(new String[0]));
            String response = execute(info, indices, queryJson);
            JSONObject js = JSONObject.parseObject(response);
            // The data source URL is passed along so LogQueryUtils.getTotal can read the total
            // from this cluster's response.
            total = LogQueryUtils.getTotal(js, info.getUrl());
        } else {
            for (LogDataSourceInfo info : logDataSourceInfos) {
                String indices = getIndices(logQueryRequest.getTime().get(0), logQueryRequest.getTime().get(1),
                        info.getIndex());
                String response = execute(info, indices, queryJson);
                JSONObject js = JSONObject.parseObject(response);
                total += LogQueryUtils.getTotal(js, info.getUrl());
            }
        }
        return total;
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat keeps mutable state and cannot
     * be shared between threads.
     */
    private static SimpleDateFormat getSimpleDateFormatUTC() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_PARRERN);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    /**
     * @param indices    通过index去重得到
     * @param queryJson  json格式的查询条件
     */
    private static String execute(LogDataSourceInfo info, String indices, String queryJson) throws IOException {
        // Tries each URL at most once per call, starting from the shared counter; any failure
        // other than a refused connection, such as a non-200 status, propagates at once without
        // trying another URL.
        String[] urls = info.getUrl().split(",");
        int i = 0;
        while (i < urls.length) {
            int index = currentIndex.get();
            // For example, with three URLs and a counter of 4 the first try goes to the URL at
            // position 1.
            String url = getUrl(urls[index % urls.length], indices);
            try {
                return executePost(createHttpClient(info), url, queryJson);
            } catch (HttpHostConnectException e) { // 只有链接异常才需要判断切换url
                // The counter only advances if no other thread has moved it since it was read, so
                // concurrent failures move it on by one step, not several.
                currentIndex.compareAndSet(index, (index + 1) % urls.length);
                // For example, with URLs a,b,c and the counter at 1, b, c and a are tried in that
                // order, and a refused connection on a is rethrown to the caller.
                if (i == urls.length - 1) {
                    throw e;
                }
            }
            i++;
        }
        // Reached only when the URL string splits into no entries at all, since every loop pass
        // either returns or, on the last pass, throws.
        throw new KDException("Can't access elastic: " + Arrays.toString(urls), new Exception());
    }

    /**
     * @param client  createHttpClient
     * @param params  json格式的查询条件
     */
    private static String executePost(HttpClient client, String url, String params) throws IOException {
        HttpPost post = new HttpPost(url);
        try {
            // Timeouts are read from system properties on every call, in milliseconds, with
            // defaults of 10 seconds to connect and 5 minutes for socket reads; a value that is
            // not an integer throws NumberFormatException.
            RequestConfig requestConfig = RequestConfig.custom()
                    .setConnectTimeout(Integer.parseInt(System.getProperty(ES_HTTP_CONNECTION_TIMEOUT, "10000")))
                    .setSocketTimeout(Integer.parseInt(System.getProperty(ES_HTTP_SOCKET_CONNECTION_TIMEOUT, "300000")))
                    .build();
            post.setConfig(requestConfig);
            StringEntity se = new StringEntity(params, ContentType.APPLICATION_JSON);
            post.setEntity(se);
            HttpResponse response = client.execute(post);
            // Any status other than 200 is reported as IOException, which execute does not treat
            // as a reason to try the next URL.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                throw new IOException("Can't access elastic, status:" + response.getStatusLine() + ", detail:" + response);
            }
            HttpEntity resEntity = response.getEntity();
            return asJson(resEntity);
        } finally {
            // The client is closed after its single request, so each client built by
            // createHttpClient serves exactly one post.
            post.releaseConnection();
            if (client instanceof CloseableHttpClient) {
                ((CloseableHttpClient)client).close();
            }
        }
    }

    /**
     * Decompresses by hand when the Content-Encoding header is gzip or x-gzip; any other encoding,
     * or none, is read as plain text by EntityUtils.
     */
    private static String asJson(HttpEntity resEntity) throws IOException {
        Header respHeader = resEntity.getContentEncoding();
        if (respHeader != null && ("gzip".equalsIgnoreCase(respHeader.getValue()) || "x-gzip".equalsIgnoreCase(respHeader.getValue()))) {
            GzipDecompressingEntity gzipEntity = new GzipDecompressingEntity(resEntity);
            StringBuilder sb = new StringBuilder();
            try (InputStream in = gzipEntity.getContent();
                 InputStreamReader its = new InputStreamReader(in, StandardCharsets.UTF_8);
                 BufferedReader br = new BufferedReader(its)) {
                String line;
                // Line breaks are dropped while joining lines; this keeps the JSON valid because
                // raw line breaks can only appear between JSON tokens.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            return sb.toString();
        } else {
            return EntityUtils.toString(resEntity);
        }
    }

    /**
     * Credentials are used only when both getUs and getPp are non-null; otherwise a default client
     * without authentication or custom SSL setup is returned, even if SSL is enabled on the
     * source.
     */
    private static HttpClient createHttpClient(LogDataSourceInfo logDataSourceInfo) {

        String username = logDataSourceInfo.getUs();
        String password = logDataSourceInfo.getPp();
        boolean isSslEnable = logDataSourceInfo.isSslEnable();

        HttpClient client;
        if (username != null && password != null) {
            // The decoded getPp value is written back into the data source, so later readers of
            // getPp, including isSameEsService, see the decoded value.
            password = Encrypters.decode(password);
            logDataSourceInfo.setPp(password);
            if (isSslEnable) {
                client = createHttpsClient(logDataSourceInfo);
            } else {
                client = HttpClients.custom().setDefaultCredentialsProvider(initCreadentials(username, password)).build();
            }
        } else {
            client = HttpClients.createDefault();
        }
        // Probes the server version with the new client before it is returned, so the probe uses
        // the same credentials and SSL settings as the search.
        initESServerVersion(logDataSourceInfo, client);
        return client;
    }

    /**
     * Create http(s) client, only support jks
     */
    private static CloseableHttpClient createHttpsClient(LogDataSourceInfo logDataSourceInfo) {
        // Throws IllegalStateException before any SSL setup if the JKS keystore type was
        // unavailable at class load.
        Asserts.notNull(trustStore, "trustStore");
        String username = logDataSourceInfo.getUs();
        String password = logDataSourceInfo.getPp();
        String path = logDataSourceInfo.getCertificatePath();
        // With no certificate path the JVM's default trust material and default hostname
        // verification are used.
        if (StringUtils.isEmpty(path)) {
            try {
                SSLContext sslContext = SSLContexts.createDefault();
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register(HTTPS_SCHEMA, sslsf).register(HTTP_SCHEMA, new PlainConnectionSocketFactory()).build();
                BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
                CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).
                        setDefaultCredentialsProvider(initCreadentials(username, password))
                        .setConnectionManager(connectionManager).build();
                initESServerVersion(logDataSourceInfo, client);
                return client;
            } catch (Exception e) {
                throw new KDException(e);
            }
        } else {
            // A certificate path requires a certificate password, which is used to open the JKS
            // file.
            String certificatePwd = logDataSourceInfo.getCertificatePP();
            if (certificatePwd == null) {
                throw new KDException("Certificate password cann't be null when use SSL/TLS, please config: " + ES_CERTIFICATE_PD);
            }
            try (InputStream is = Files.newInputStream(Paths.get(FilenameUtils.normalize(path)))){
                // Loading replaces the whole content of the single static trust store, so
                // concurrent calls with different certificate files share and overwrite the same
                // object.
                trustStore.load(is, certificatePwd.toCharArray());
                SSLContext sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
                // With a custom certificate, hostname verification is turned off and trust depends
                // only on the certificates in the loaded store.
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext, NoopHostnameVerifier.INSTANCE);
                Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                        .register(HTTPS_SCHEMA, sslsf).register(HTTP_SCHEMA, new PlainConnectionSocketFactory()).build();
                BasicHttpClientConnectionManager connectionManager = new BasicHttpClientConnectionManager(socketFactoryRegistry);
                CloseableHttpClient client = HttpClients.custom().setSSLSocketFactory(sslsf).
                        setDefaultCredentialsProvider(initCreadentials(username, password))
                        .setConnectionManager(connectionManager).build();
                initESServerVersion(logDataSourceInfo, client);
                return client;
            } catch (Exception e) {
                throw new KDException(e);
            }
        }
    }

    /**
     * AuthScope.ANY makes the same username and password available for any host, port and realm
     * the client contacts.
     */
    private static CredentialsProvider initCreadentials(String username, String password) {
        CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(username, password));
        return credentialsProvider;
    }


    /**
     * 根据时间范围和索引前缀得出需要的索引名称，当前只支持到索引分割为天的形式
     *
     * @param start         查询时间范围的开始时间。
     * @param end           查询时间范围的结束时间。
     * @param indexPrefixes 索引名称的前缀。
     */
    private static String getIndices(String start, String end, String... indexPrefixes) {
        // Builds a comma-joined list of daily index names: for each prefix entry, one name per
        // calendar day from the start day to the end day, newest first, capped at the maximum
        // range per entry.
        SimpleDateFormat sdfUTC = getSimpleDateFormatUTC();
        // Maximum number of days kept for each comma-separated entry within a prefix.
        int max_range = LogQueryUtils.getMaxRange();
        List<String> indices = new ArrayList<>(1);
        for (String indexPrefix : indexPrefixes) {
            // Ordered by the day each name ends in, then by name, so the newest days of every
            // prefix come last.
            Set<String> betweenTime = new TreeSet<>(Comparator.comparing((String name) -> name.substring(name.length() - 10))
                    .thenComparing(Comparator.naturalOrder()));
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");
            String[] indexArr;
            try {
                // Both times are parsed as UTC, but the calendars below use the JVM's default time
                // zone to find each day's midnight.
                Date startTime = sdfUTC.parse(start);
                Date endTime = sdfUTC.parse(end);
                Calendar sCalendar = Calendar.getInstance();
                sCalendar.setTime(startTime);
                int year = sCalendar.get(Calendar.YEAR);
                int month = sCalendar.get(Calendar.MONTH);
                int day = sCalendar.get(Calendar.DATE);
                // Zeroes hour, minute and second so the loop steps whole days; milliseconds are
                // left as they were.
                sCalendar.set(year, month, day, 0, 0, 0);

                Calendar eCalendar = Calendar.getInstance();
                eCalendar.setTime(endTime);
                year = eCalendar.get(Calendar.YEAR);
                month = eCalendar.get(Calendar.MONTH);
                day = eCalendar.get(Calendar.DATE);
                eCalendar.set(year, month, day, 0, 0, 0);

                String[] split = indexPrefix.trim().split(",");
                // If start is on or after end the loop is skipped, and only the end day is added
                // by the loop that follows.
                while (sCalendar.before(eCalendar)) {
                    for (String s : split) {
                        betweenTime.add(s + outFormat.format(sCalendar.getTime()));
                    }
                    sCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                // The end day is added separately because the loop stops once the start day
                // reaches it.
                for (String pre : split) {
                    betweenTime.add(pre + outFormat.format(eCalendar.getTime()));
                }

                // For example, prefix "a,b" over three days D1 to D3 gives six names; with a
                // maximum range of 2 only 4 are kept, taken newest first as bD3, aD3, bD2, aD2.
                int size = Math.min(betweenTime.size(), max_range * split.length);
                indexArr = new String[size];
                for (int i = 0; i < size; i++) {
                    // Taking from the tail of the date-ordered set keeps the most recent days when
                    // the range is cut.
                    indexArr[i] = ((TreeSet<String>) betweenTime).pollLast();
                }
            } catch (Exception e) {
                // If either time fails to parse, only today's index, formatted in the default time
                // zone, is searched for this prefix.
                indexArr = new String[]{indexPrefix + outFormat.format(System.currentTimeMillis())};
            }
            // Names from all prefixes are joined with commas into a single path segment for the
            // search URL.
            indices.add(String.join(",", indexArr));
        }
        return String.join(",", indices);
    }

    /**
     * Builds the search endpoint from a base URL and the comma-joined index list, adding a slash
     * between them when the base lacks one.
     */
    private static String getUrl(String esUrl, String indices) {
        if (StringUtils.isEmpty(esUrl)) {
            throw new NullPointerException("monitor url is null");
        }
        if (!esUrl.endsWith("/")) {
            esUrl += "/";
        }
        // These parameters let the search succeed when some daily indices in the list do not
        // exist.
        return esUrl + indices + "/_search?ignore_unavailable=true&allow_no_indices=true";
    }

    /**
     * Two sources count as one service when URL, getUs, getPp, certificate path and
     * getCertificatePP all match; index prefixes may differ.
     */
    private static boolean isSameEsService(List<LogDataSourceInfo> logDataSourceInfos) {
        int size = logDataSourceInfos.size();
        // An empty list, like a single source, counts as one service.
        if (size < 1) {
            return true;
        }
        LogDataSourceInfo info0 = logDataSourceInfos.get(0);
        for (int i = 1; i < size; i++) {
            LogDataSourceInfo info = logDataSourceInfos.get(i);
            if (!LogQueryUtils.equals(info0.getUrl(), info.getUrl())
                    || !LogQueryUtils.equals(info0.getUs(), info.getUs())
                    || !LogQueryUtils.equals(info0.getPp(), info.getPp())
                    || !LogQueryUtils.equals(info0.getCertificatePath(), info.getCertificatePath())
                    || !LogQueryUtils.equals(info0.getCertificatePP(), info.getCertificatePP())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs at most one successful probe per URL; any failure, including a non-200 status or an
     * unexpected response body, is swallowed and leaves no entry, so the next client built for
     * that URL probes again.
     */
    private static void initESServerVersion(LogDataSourceInfo logDataSourceInfo, HttpClient client) {
        Integer esServerVersion = esServerMap.get(logDataSourceInfo.getUrl());
        if (esServerVersion == null) {
            HttpGet request = new HttpGet(logDataSourceInfo.getUrl());
            try {
                HttpResponse response = client.execute(request);
                StatusLine statusLine = response.getStatusLine();
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    HttpEntity resEntity = response.getEntity();
                    JSONObject responseJson = JSONObject.parseObject(ESLogQuerier.asJson(resEntity));
                    JSONObject version = responseJson.getJSONObject("version");
                    String number = version.getString("number");
                    // For a version number of form x.y.z, the part before the first dot, x, is
                    // stored.
                    String[] versions = number.trim().split("\\.");
                    // 采取主版本号做映射
                    esServerMap.put(logDataSourceInfo.getUrl(), Integer.parseInt(versions[0]));
                }
            } catch (Throwable e) {
                // Do nothing...
            } finally {
                request.releaseConnection();
            }
        }
    }

}
