package kd.bos.govern.eventdata.reporter;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.http.HttpHost;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

import kd.bos.govern.eventdata.EventData;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the host's kd.bos.govern.eventdata.reporter.EventDataReporter: stores each
 * governance event as one document of the Elasticsearch index "monitor_event_data" (on
 * 127.0.0.1, port of the setting es.http.port).
 */
public class EventDataReporter {
    private static final Log log = LogFactory.getLog(EventDataReporter.class);
    private static RestClient client;

    /**
     * Stores the event; a failure is logged, not thrown.
     */
    public static void report(EventData eventData) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("eventType", eventData.getEventType().getName());
        document.put("description", eventData.getDescription());
        document.put("traceId", eventData.getTraceId());
        document.put("userName", eventData.getUserName());
        document.put("clusterName", Instance.getClusterName());
        document.put("ip", NetAddressUtils.getLocalIpAddress());
        document.put("timestamp", eventData.getTimestamp());
        Request request = new Request("POST", "/monitor_event_data/_doc");
        request.setJsonEntity(JSONUtils.toString(document));
        try {
            client().performRequest(request);
        } catch (Exception e) {
            log.error("Storing the event failed: " + e.getMessage(), e);
        }
    }

    private static synchronized RestClient client() {
        if (client == null) {
            client = RestClient.builder(new HttpHost("127.0.0.1", Integer.parseInt(System.getProperty("es.http.port")), "http")).build();
        }
        return client;
    }
}
