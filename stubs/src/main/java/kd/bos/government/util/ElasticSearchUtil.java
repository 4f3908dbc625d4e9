package kd.bos.government.util;

import java.io.InputStream;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

import kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host's kd.bos.government.util.ElasticSearchUtil: facts about the governance
 * Elasticsearch cluster.
 */
public class ElasticSearchUtil {
    private static final Log log = LogFactory.getLog(ElasticSearchUtil.class);

    /**
     * The cluster's major version, read from its root endpoint; 0 when it cannot be read.
     */
    public static int getVersion(ElasticsearchConfig config) {
        RestClientBuilder builder = RestClient.builder(config.getHttpHosts());
        if (config.getUserName() != null && config.getPassword() != null) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUserName(), config.getPassword()));
            builder.setHttpClientConfigCallback(httpClient -> httpClient.setDefaultCredentialsProvider(credentials));
        }
        try (RestClient client = builder.build();
             InputStream in = client.performRequest(new Request("GET", "/")).getEntity().getContent()) {
            JSONObject root = JSON.parseObject(in, JSONObject.class);
            String number = root.getJSONObject("version").getString("number");
            return Integer.parseInt(number.substring(0, number.indexOf('.')));
        } catch (Exception e) {
            log.error("Reading the Elasticsearch version failed", e);
            return 0;
        }
    }
}
