package kd.bos.government.storage.impl.elasticsearch.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;

import kd.bos.encrypt.Encrypters;

/**
 * Stand-in for the host's kd.bos.government.storage.impl.elasticsearch.client.ElasticsearchConfig:
 * where the governance Elasticsearch is, from the settings gov.storage.es.hosts ("host:port,...",
 * by default the local node on es.http.port), gov.storage.es.schema (http), and when the cluster
 * asks for them gov.storage.es.username, gov.storage.es.password (may be encoded, see Encrypters),
 * gov.storage.es.certpath and gov.storage.es.certpassword (a PKCS12 trust store).
 */
public class ElasticsearchConfig {

    public HttpHost[] getHttpHosts() {
        String hosts = System.getProperty("gov.storage.es.hosts", "127.0.0.1:" + System.getProperty("es.http.port"));
        List<HttpHost> httpHosts = new ArrayList<>();
        for (String host : hosts.split(",")) {
            String[] hostPort = host.trim().split(":");
            httpHosts.add(new HttpHost(hostPort[0], Integer.parseInt(hostPort[1]), getSchema()));
        }
        return httpHosts.toArray(new HttpHost[0]);
    }

    public String getSchema() {
        return System.getProperty("gov.storage.es.schema", "http");
    }

    public String getUserName() {
        return System.getProperty("gov.storage.es.username");
    }

    public String getPassword() {
        return Encrypters.decode(System.getProperty("gov.storage.es.password"));
    }

    public String getCertPath() {
        return System.getProperty("gov.storage.es.certpath");
    }

    public String getCertPassword() {
        return Encrypters.decode(System.getProperty("gov.storage.es.certpassword"));
    }
}
