/*
 * A plain bean that LogConfigFactory fills in one pass; nothing in it checks the values.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.List;

/**
 * The log pipeline as configured: the appenders the apps write to (log.config), the Kafka they
 * send to, and the Elasticsearch and Logstash behind it (monitor.es.*, monitor.logstash.*).
 */
public class LogConfig {
    /**
     * LogConfigFactory sets an empty list, never null, when log.config names no appenders.
     */
    private List<String> appenders;
    /**
     * From LogConfigFactory it is never null: an empty KafkaConfig stands in when log.config has
     * no kafka object.
     */
    private KafkaConfig kafkaConfig;
    private LogESConfig logEsConfig;
    /**
     * Its url may be null when monitor.logstash.url is unset.
     */
    private LogstashConfig logstashConfig;

    public List<String> getAppenders() {
        return appenders;
    }

    public void setAppenders(List<String> appenders) {
        this.appenders = appenders;
    }

    public KafkaConfig getKafkaConfig() {
        return kafkaConfig;
    }

    public void setKafkaConfig(KafkaConfig kafkaConfig) {
        this.kafkaConfig = kafkaConfig;
    }

    public LogESConfig getLogEsConfig() {
        return logEsConfig;
    }

    public void setLogEsConfig(LogESConfig logEsConfig) {
        this.logEsConfig = logEsConfig;
    }

    public LogstashConfig getLogstashConfig() {
        return logstashConfig;
    }

    public void setLogstashConfig(LogstashConfig logstashConfig) {
        this.logstashConfig = logstashConfig;
    }
}
