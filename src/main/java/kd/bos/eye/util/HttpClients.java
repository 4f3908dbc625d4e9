/*
 * Sends a single HTTP GET and returns the reply body as UTF-8 text. Each call builds a client with
 * its own connect and read timeouts, adds any headers, and closes both the client and the response
 * before it returns.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * HTTP GET to other nodes.
 */
public class HttpClients {

    /**
     * The body of the reply, whatever its status.
     */
    public static String get(String url, Map<String, String> headers, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpGet get = new HttpGet(url);
        // The connect timeout limits opening the connection. The socket timeout limits each wait
        // for data, not the whole transfer.
        get.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeoutMs).setSocketTimeout(readTimeoutMs).build());
        if (headers != null) {
            headers.forEach(get::setHeader);
        }
        // The client and the response are both closed when the block ends, even if reading the
        // body throws.
        try (CloseableHttpClient client = org.apache.http.impl.client.HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(get)) {
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
