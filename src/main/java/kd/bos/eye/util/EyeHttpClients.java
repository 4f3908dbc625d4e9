/*
 * Posts a JSON string to a URL with the given headers and millisecond timeouts, and returns the
 * reply body as text. The call blocks until the reply is read or a timeout ends it.
 */
package kd.bos.eye.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * HTTP POST of JSON to other nodes.
 */
public class EyeHttpClients {

    public static String postjson(String url, HashMap<String, String> headers, String json, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpPost post = new HttpPost(url);
        post.setConfig(RequestConfig.custom().setConnectTimeout(connectTimeoutMs).setSocketTimeout(readTimeoutMs).build());
        if (headers != null) {
            // setHeader replaces any earlier value, so each name is sent once; a null map adds no
            // headers.
            headers.forEach(post::setHeader);
        }
        // The body is sent with the application/json content type in UTF-8.
        post.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(post)) {
            // The body is returned whatever the status code, decoded as UTF-8. A client is built
            // and closed on each call, so no connection is reused.
            return EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
        }
    }
}
