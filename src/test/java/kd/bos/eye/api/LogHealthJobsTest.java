/*
 * Checks the log pipeline's health and sample routes for its configuration, Kafka, Elasticsearch
 * and Logstash, and the chain check that joins them. Each test rewrites the log.config system
 * property to name the appenders and Kafka topic the server should inspect. start() points
 * monitor.logstash.url at a local HttpServer that answers /_node/stats/events with whatever JSON
 * the events field holds at the moment of the request. stop() restores both properties and stops
 * that server. topicWithThreeLogs gives a test its own topic with a known offset count.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.RecordsToDelete;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;

/**
 * The log pipeline's health: its configuration, the Kafka broker and the Elasticsearch node that
 * the launcher starts, and a Logstash monitoring API played by a local HTTP server whose counters
 * the test sets.
 */
class LogHealthJobsTest {
    /**
     * Values of log.config and monitor.logstash.url from before the tests, put back by stop().
     */
    static String logConfig;
    static String logstashUrl;
    static String brokers;
    static HttpServer logstash;
    /**
     * Read on the HTTP server's handler thread while tests write it, hence volatile. Until a test
     * sets it, the reply is {"events":null}.
     */
    static volatile String events;

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
        logConfig = System.getProperty("log.config");
        // The Kafka port comes from the kafka.port system property.
        brokers = "127.0.0.1:" + System.getProperty("kafka.port");
        logstash = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        logstash.createContext("/_node/stats/events", exchange -> {
            byte[] body = ("{\"events\":" + events + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        logstash.start();
        logstashUrl = System.getProperty("monitor.logstash.url");
        System.setProperty("monitor.logstash.url", "http://127.0.0.1:" + logstash.getAddress().getPort() + "/");
    }

    @AfterAll
    static void stop() {
        System.setProperty("log.config", logConfig);
        System.setProperty("monitor.logstash.url", logstashUrl);
        logstash.stop(0);
    }

    static JSONObject get(String path) throws Exception {
        return EyeClient.admin().get("/monitor/eye/" + path).json();
    }

    /**
     * A log topic of its own with three log messages, read by nobody.
     */
    static String topicWithThreeLogs() {
        // A unique topic starts at offset 0 and has no consumer, so backlog and end offset both
        // equal the number of records sent. log.config is pointed at it.
        String topic = EyeClient.unique("log");
        System.setProperty("log.config", "{\"appenders\":[\"kafka\"],\"kafka\":{\"topic\":\"" + topic + "\",\"brokerList\":\"" + brokers + "\"}}");
        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        // Closing the producer waits for the three sends to complete before the topic is returned.
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer())) {
            for (int i = 0; i < 3; i++) {
                producer.send(new ProducerRecord<>(topic, "log line " + i));
            }
        }
        return topic;
    }

    @Test
    void theConfigCheckMasksTheSecretsAndNeedsAKafkaAppender() throws Exception {
        // A SASL_SSL configuration with a user, a truststore path and four password fields.
        System.setProperty("log.config", "{\"appenders\":[\"kafka\"],\"kafka\":{\"topic\":\"t\",\"brokerList\":\"" + brokers + "\","
                + "\"securityProtocol\":\"SASL_SSL\",\"userName\":\"u\",\"password\":\"secret1\",\"sslTruststoreLocation\":\"/t.jks\","
                + "\"sslTruststorePassword\":\"secret2\",\"sslKeyPassword\":\"secret3\",\"sslKeystorePassword\":\"secret4\"}}");
        JSONObject result = get("configCompleteCheck").getJSONObject("data");
        assertEquals("CORRECT", result.getString("configStatus"));
        // None of the password values may appear anywhere in the reply.
        assertFalse(result.toJSONString().contains("secret"), result.toJSONString());
        // The truststore location is passed through under its Kafka property name.
        assertEquals("/t.jks", result.getJSONObject("logConfig").getJSONObject("kafkaConfig").getJSONObject("kafkaProperties").getString("ssl.truststore.location"));

        // Without a kafka appender the configuration is reported as ERROR.
        System.setProperty("log.config", "{\"appenders\":[\"console\"]}");
        assertEquals("ERROR", get("configCompleteCheck").getJSONObject("data").getString("configStatus"));
    }

    @Test
    void elasticsearchDisksAreCheckedAndSampled() throws Exception {
        JSONObject health = get("esHealthCheck").getJSONObject("data");
        assertTrue(health.getBooleanValue("healthy"), health.toJSONString());
        assertEquals("127.0.0.1", health.getJSONArray("esHealthInfoList").getJSONObject(0).getString("ip"));
        JSONObject sample = get("esSample").getJSONObject("data");
        // Available disk must be positive and no larger than the total.
        assertTrue(sample.getLongValue("diskTotal") >= sample.getLongValue("diskAvail") && sample.getLongValue("diskAvail") > 0);
    }

    @Test
    void kafkaIsCheckedSampledAndItsLostLogsCounted() throws Exception {
        String topic = topicWithThreeLogs();
        JSONObject health = get("kafkaHealthCheck").getJSONObject("data");
        assertTrue(health.getBooleanValue("healthy"), health.toJSONString());
        // Three records sent and none consumed give a backlog of 3.
        assertEquals(3, health.getJSONObject("kafka").getIntValue("backlog"));
        assertEquals(3, get("kafkaSample").getJSONObject("data").getIntValue("logEndOffset"));
        // No records have been deleted yet, so nothing counts as discarded.
        assertEquals(0, get("logDiscardCount").getJSONObject("data").getIntValue("discardCount"));

        Properties props = new Properties();
        props.put("bootstrap.servers", brokers);
        try (AdminClient admin = AdminClient.create(props)) {
            // Deleting before offset 2 drops records 0 and 1. The log start offset becomes 2,
            // giving a discard count of 2 and a backlog of 3 - 2 = 1.
            admin.deleteRecords(Collections.singletonMap(new TopicPartition(topic, 0), RecordsToDelete.beforeOffset(2))).all().get();
        }
        assertEquals(2, get("logDiscardCount").getJSONObject("data").getIntValue("discardCount"));
        assertEquals(1, get("kafkaSample").getJSONObject("data").getIntValue("backlog"));
        // A topic name with an x appended was never created, so Kafka is reported unhealthy.
        System.setProperty("log.config", "{\"appenders\":[\"kafka\"],\"kafka\":{\"topic\":\"" + topic + "x\",\"brokerList\":\"" + brokers + "\"}}");
        assertFalse(get("kafkaHealthCheck").getJSONObject("data").getBooleanValue("healthy"));
    }

    @Test
    void logstashIsCheckedAndSampledAndTheChainFollowsEveryStage() throws Exception {
        topicWithThreeLogs();
        // in 5000 against out 1000 gives a backlog of 4000, which makes Logstash unhealthy.
        events = "{\"in\":5000,\"filtered\":5000,\"out\":1000}";
        JSONObject health = get("logstashHealthCheck").getJSONObject("data");
        assertFalse(health.getBooleanValue("healthy"));
        assertEquals(4000, health.getIntValue("backlog"));
        JSONObject sample = get("logstashSample").getJSONObject("data");
        assertEquals(5000, sample.getIntValue("in"));
        assertEquals(4000, sample.getIntValue("backlog"));
        JSONArray stages = get("logChainCheck").getJSONObject("data").getJSONArray("stages");
        // The chain lists its stages in this order, so index 2 below is logstash.
        assertEquals("config,kafka,logstash,elasticsearch", String.join(",", stages.stream().map(s -> ((JSONObject) s).getString("stage")).toArray(String[]::new)));
        assertFalse(stages.getJSONObject(2).getBooleanValue("healthy"));

        // With out equal to in, the backlog is 0 and the whole chain becomes healthy.
        events = "{\"in\":5000,\"filtered\":5000,\"out\":5000}";
        assertTrue(get("logChainCheck").getJSONObject("data").getBooleanValue("healthy"));
    }
}
