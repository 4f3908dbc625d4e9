/*
 * Builds a fresh HTTP client for each call, with equal connect and socket timeouts. It GETs the
 * node event counters and returns only the "events" object. A non-200 status and a body without
 * that object are both turned into IOException, with the body included in the message.
 */
package kd.bos.eye.api.loghealth.helper.logstash;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogstashConfig;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.util.StringUtils;

/**
 * Reads the Logstash of the logs through its monitoring API, with basic authentication when a
 * user is configured.
 */
public class LogstashHealthHelper {
    /**
     * Supplies the URL and the optional user; the helper keeps no other state.
     */
    private final LogstashConfig logstashConfig;

    public LogstashHealthHelper(LogstashConfig logstashConfig) {
        this.logstashConfig = logstashConfig;
    }

    /**
     * The node's event counters since it started: in (taken from Kafka), filtered and out (sent to
     * Elasticsearch), from GET &lt;url&gt;/_node/stats/events.
     *
     * @throws IOException when Logstash does not answer or answers with an error
     */
    public JSONObject getEvents() throws IOException {
        String url = logstashConfig.getUrl();
        // Fails with an IllegalConfigException naming the Logstash URL key before any request is
        // made.
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOGSTASH_URL, url);
        // The constant is a string parsed on every call, and the same value in milliseconds bounds
        // both connecting and waiting for data.
        int timeout = Integer.parseInt(LogHealthConstants.DEFAULT_REQUEST_TIMEOUT_MS);
        HttpClientBuilder builder = HttpClients.custom().setDefaultRequestConfig(
                RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build());
        if (StringUtils.isNotEmpty(logstashConfig.getUser())) {
            BasicCredentialsProvider credentials = new BasicCredentialsProvider();
            // AuthScope.ANY offers these credentials to whatever host or realm challenges the
            // request.
            credentials.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(logstashConfig.getUser(), logstashConfig.getPassword()));
            builder.setDefaultCredentialsProvider(credentials);
        }
        // The client is closed when the method returns or throws, so none is reused across calls.
        try (CloseableHttpClient client = builder.build()) {
            HttpResponse response = client.execute(new HttpGet(url.replaceAll("/+$", "") + "/_node/stats/events"));
            // The body is read before the status is checked, so an error message can carry what
            // Logstash said.
            String body = LogHealthUtils.asJson(response.getEntity());
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new IOException("Logstash answered " + response.getStatusLine() + ": " + body);
            }
            JSONObject events = JSON.parseObject(body).getJSONObject("events");
            if (events == null) {
                throw new IOException("Logstash gave no event counters: " + body);
            }
            return events;
        }
    }
}
