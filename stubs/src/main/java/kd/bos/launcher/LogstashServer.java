package kd.bos.launcher;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.HttpHost;
import org.apache.http.util.EntityUtils;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.elasticsearch.client.Request;
import org.elasticsearch.client.RestClient;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the Logstash of the host's log pipeline, which is not part of the console: a
 * consumer of the log topic (group "logstash") that indexes each log document into the day's
 * index &lt;prefix&gt;yyyy-MM-dd of Elasticsearch (the day of its time field), commits what it took,
 * and answers its event counters (in, filtered, out) on GET /_node/stats/events, as Logstash's
 * monitoring API does. The host launcher starts it after Kafka and Elasticsearch.
 */
public class LogstashServer {
    private static final Log LOG = LogFactory.getLog(LogstashServer.class);
    private static final AtomicLong IN = new AtomicLong();
    private static final AtomicLong OUT = new AtomicLong();

    private static HttpServer server;
    private static volatile boolean running;

    /**
     * Starts the monitoring API on the port (0: any free port) and the pipeline from the topic on
     * the brokers to the Elasticsearch at esUrl; returns the API's base URL.
     */
    public static synchronized String start(int port, String brokers, String topic, String esUrl, String indexPrefix) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/_node/stats/events", exchange -> {
            // Logstash counts filtered on its own and also reports duration_in_millis and
            // queue_push_duration_in_millis, while this stub repeats in as filtered and gives no
            // durations.
            byte[] body = ("{\"events\":{\"in\":" + IN.get() + ",\"filtered\":" + IN.get() + ",\"out\":" + OUT.get() + "}}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        running = true;
        Thread pipeline = new Thread(() -> run(brokers, topic, esUrl, indexPrefix), "logstash-pipeline");
        pipeline.setDaemon(true);
        pipeline.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public static synchronized void stop() {
        running = false;
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void run(String brokers, String topic, String esUrl, String indexPrefix) {
        Properties properties = new Properties();
        properties.put("bootstrap.servers", brokers);
        properties.put("group.id", "logstash");
        // Unlike Logstash's Kafka input, which commits automatically and, with auto_offset_reset
        // unset, starts a new group at the latest offset, this stub commits after each batch and
        // starts at the earliest.
        properties.put("enable.auto.commit", "false");
        properties.put("auto.offset.reset", "earliest");
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties, new StringDeserializer(), new StringDeserializer());
             RestClient es = RestClient.builder(HttpHost.create(esUrl)).build()) {
            consumer.subscribe(Collections.singletonList(topic));
            while (running) {
                ConsumerRecords<String, String> records = consumer.poll(Duration.ofMillis(500));
                if (records.isEmpty()) {
                    continue;
                }
                IN.addAndGet(records.count());
                StringBuilder bulk = new StringBuilder();
                for (ConsumerRecord<String, String> record : records) {
                    try {
                        // The day is taken in the JVM's zone here, whereas Logstash dates an index
                        // name from @timestamp in UTC.
                        String day = Instant.parse(JSON.parseObject(record.value()).getString("time")).atZone(ZoneId.systemDefault()).toLocalDate().toString();
                        bulk.append("{\"index\":{\"_index\":\"").append(indexPrefix).append(day).append("\",\"_type\":\"doc\"}}\n")
                                .append(record.value()).append('\n');
                    } catch (RuntimeException e) {
                        // not a log document: dropped, as Logstash drops an event its filter fails on
                    }
                }
                if (bulk.length() > 0) {
                    index(es, bulk.toString());
                }
                consumer.commitSync();
            }
        } catch (Exception e) {
            LOG.error("The log pipeline stopped", e);
        }
    }

    private static void index(RestClient es, String bulk) {
        try {
            Request request = new Request("POST", "/_bulk");
            request.setJsonEntity(bulk);
            JSONObject reply = JSON.parseObject(EntityUtils.toString(es.performRequest(request).getEntity()));
            OUT.addAndGet(reply.getJSONArray("items").stream()
                    .filter(item -> ((JSONObject) item).getJSONObject("index").getIntValue("status") < 300).count());
        } catch (IOException e) {
            LOG.warn("Writing log documents to Elasticsearch failed", e);
        }
    }
}
