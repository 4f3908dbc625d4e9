/*
 * A plain holder for the Kafka settings read from log.config.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.Properties;

/**
 * The Kafka the apps send their logs to: its brokers, the log topic and the client properties
 * (dotted Kafka keys) to reach it with.
 */
public class KafkaConfig {
    private String serverUrl;
    private String topic;
    /**
     * Starts as an empty Properties, so keys can be added without a null check; setKafkaProperties
     * can still replace it with null.
     */
    private Properties kafkaProperties = new Properties();

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getTopic() {
        return topic;
    }

    public void setTopic(String topic) {
        this.topic = topic;
    }

    public Properties getKafkaProperties() {
        return kafkaProperties;
    }

    public void setKafkaProperties(Properties kafkaProperties) {
        this.kafkaProperties = kafkaProperties;
    }
}
