package kd.bos.monitor.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host's kd.bos.monitor.util.HttpClients: HTTP GET for the host's monitor; a
 * failed call is logged and gives null.
 */
public class HttpClients {
    private static final Log log = LogFactory.getLog(HttpClients.class);

    public static String get(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) {
        HttpGet get = new HttpGet(url);
        get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeoutMs).setSocketTimeout(readTimeoutMs).build());
        if (headers != null) {
            headers.forEach(get::setHeader);
        }
        try (CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("GET " + url + " failed", e);
            return null;
        }
    }
}
