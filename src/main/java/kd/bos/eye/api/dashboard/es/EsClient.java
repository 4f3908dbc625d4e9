/*
 * Provides one lazily created Elasticsearch client that the monitor dashboard uses for metric
 * searches. The constructor reads an ElasticsearchConfig, gets the server version from
 * ElasticSearchUtil, and then buildClient wraps a RestClientBuilder in RestHighLevelClientV8 for
 * that version. The builder has optional TLS trust material and basic credentials. search forwards
 * each request to that client and turns any exception into a logged, empty SearchResponse. If
 * building fails, the error is only logged, esClient stays null, and later searches fail inside
 * search and so return empty responses.
 */
package kd.bos.eye.api.dashboard.es;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.government.storage.impl.elasticsearch.client.v8.RestHighLevelClientV8;
import kd.bos.government.util.ElasticSearchUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

public class EsClient {

    private static final Log logger = LogFactory.getLog(EsClient.class);

    /**
     * Assigned only by buildClient; stays null when client construction throws.
     */
    private RestHighLevelClientV8 esClient;

    /**
     * Server version read from the config; RestHighLevelClientV8 is built for this version.
     */
    private int version;

    private EsClient() {
        ElasticsearchConfig elasticsearchConfig = new ElasticsearchConfig();
        // The version must be read before buildClient, which passes it to RestHighLevelClientV8.
        version = ElasticSearchUtil.getVersion(elasticsearchConfig);
        buildClient(elasticsearchConfig);
    }

    // 懒汉式单例触发类初始化和初始化线程都是线程安全的，因此基于静态内部类实现线程安全的单例，并实现延迟加载
    private static class EsClientHolder {
        private static final EsClient INSTANCE = new EsClient();
    }

    public static EsClient getClient() {
        return EsClientHolder.INSTANCE;
    }

    public void close() {
        // do nothing
    }

    /**
     * Callers never see an exception: any failure is logged by message only and yields an empty
     * SearchResponse, so callers must treat an empty result as possibly an error.
     */
    public SearchResponse search(SearchRequest searchRequest, RequestOptions requestOptions) {
        try {
            return esClient.search(searchRequest);
        } catch (Exception e) {
            logger.error("monitor dashboard query metrics error,msg={}", e.getMessage());
            return new SearchResponse();
        }
    }

    private void buildClient(ElasticsearchConfig elasticsearchConfig) {
        try {
            String userName = elasticsearchConfig.getUserName();
            String password = elasticsearchConfig.getPassword();
            final IOReactorConfig.Builder custom = IOReactorConfig.custom();
            // Sets the process-wide default I/O thread count and this builder's count, both to 2.
            IOReactorConfig.Builder.setDefaultMaxIoThreadCount(2);
            custom.setIoThreadCount(2);

            SSLContext sslContext = null;
            // Only the "https" scheme gets an SSL context; any other scheme leaves sslContext
            // null.
            if ("https".equals(elasticsearchConfig.getSchema())) {
                if (StringUtils.isEmpty(elasticsearchConfig.getCertPath())) {
                    // Without a cert path, the platform's default trust material is used.
                    sslContext = SSLContexts.createDefault();
                } else {
                    // The configured path goes through FileUtils.checkFileUrl before use and must
                    // point to a PKCS12 trust store.
                    Path trustStorePath = Paths.get(FileUtils.checkFileUrl(elasticsearchConfig.getCertPath()));
                    KeyStore trustStore = KeyStore.getInstance("pkcs12");
                    try (InputStream inputStream = Files.newInputStream(trustStorePath)) {
                        // A null cert password loads the store without checking its integrity.
                        trustStore.load(inputStream, elasticsearchConfig.getCertPassword() == null ? null : elasticsearchConfig.getCertPassword().toCharArray());
                        // A null trust strategy means only server certificates that chain to
                        // entries in this store are accepted.
                        SSLContextBuilder sslContextBuilder = SSLContexts.custom()
                                .loadTrustMaterial(trustStore, null);
                        sslContext = sslContextBuilder.build();
                    }
                }
            }
            // The lambda below needs an effectively final copy of sslContext.
            final SSLContext finalSslContext = sslContext;
            RestClientBuilder builder = RestClient.builder(elasticsearchConfig.getHttpHosts()).setHttpClientConfigCallback(httpClientBuilder -> {
                httpClientBuilder.disableAuthCaching();
                httpClientBuilder.setSSLContext(finalSslContext);
                // Credentials are set only when both user name and password are non-null;
                // AuthScope.ANY offers them to every host and realm.
                if (userName != null && password != null) {
                    final CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
                    credentialsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(userName, password));
                    httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
                }
                // Each callback builds a fresh IOReactorConfig from the shared builder set to 2
                // I/O threads.
                return httpClientBuilder.setDefaultIOReactorConfig(custom.build());
            });
            this.esClient = new RestHighLevelClientV8(builder, version);
        } catch (Exception e) {
            // Construction errors are swallowed here, so getClient still returns an instance.
            logger.error("dashboard metrics init highLevelAccessClient error", e);
        }
    }
}
