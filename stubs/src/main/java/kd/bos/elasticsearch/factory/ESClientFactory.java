package kd.bos.elasticsearch.factory;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.ssl.SSLContexts;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;

import kd.bos.elasticsearch.client.ESRestClient;
import kd.bos.elasticsearch.config.ESConfig;

/**
 * Stand-in for the host's kd.bos.elasticsearch.factory.ESClientFactory: opens a REST client on the
 * hosts of a config, with basic authentication when a user is given and the config's trust store
 * for https.
 */
public class ESClientFactory {

    public static ESRestClient getClient(ESConfig config) {
        String schema = config.getSchema() == null || config.getSchema().isEmpty() ? "http" : config.getSchema();
        HttpHost[] hosts = Arrays.stream(config.getHosts().split(",")).map(String::trim).filter(h -> !h.isEmpty())
                .map(h -> HttpHost.create(schema + "://" + h)).toArray(HttpHost[]::new);
        RestClientBuilder builder = RestClient.builder(hosts);
        SSLContext sslContext = "https".equalsIgnoreCase(schema) ? sslContext(config) : null;
        boolean signIn = config.getUser() != null && !config.getUser().isEmpty();
        builder.setHttpClientConfigCallback(httpClient -> {
            if (signIn) {
                BasicCredentialsProvider credentials = new BasicCredentialsProvider();
                credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(config.getUser(), config.getPassword()));
                httpClient.setDefaultCredentialsProvider(credentials);
            }
            if (sslContext != null) {
                httpClient.setSSLContext(sslContext);
            }
            return httpClient;
        });
        return new ESRestClient(builder.build());
    }

    private static SSLContext sslContext(ESConfig config) {
        try {
            if (config.getCertPath() == null || config.getCertPath().isEmpty()) {
                return SSLContexts.createDefault();
            }
            KeyStore trustStore = KeyStore.getInstance("jks");
            try (InputStream in = Files.newInputStream(Paths.get(config.getCertPath()))) {
                trustStore.load(in, config.getCertPassword() == null ? null : config.getCertPassword().toCharArray());
            }
            return SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
        } catch (Exception e) {
            throw new IllegalStateException("The trust store " + config.getCertPath() + " cannot be read: " + e.getMessage(), e);
        }
    }
}
