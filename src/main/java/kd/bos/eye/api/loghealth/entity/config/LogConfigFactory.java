/*
 * Builds a LogConfig from system properties each time it is called, with no caching, so a changed
 * property shows on the next call. getLogConfig parses log.config and hands the kafka settings to
 * KafkaConfigFactory as a map of text. It then adds the Elasticsearch and Logstash settings from
 * their own getters. Passwords pass through Encrypters.decode before they are stored.
 */
package kd.bos.eye.api.loghealth.entity.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.exception.IllegalConfigException;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;

/**
 * Reads the log pipeline's configuration, afresh on each call. log.config is a JSON object: its
 * "appenders" list names where the apps write their logs, and its "kafka" object holds the Kafka
 * appender's settings (topic, brokerList, userName, password, securityProtocol, ssl..., sasl...).
 */
public class LogConfigFactory {

    /**
     * @throws IllegalConfigException when log.config or monitor.es.url is missing or not valid
     */
    public static LogConfig getLogConfig() {
        String text = System.getProperty(LogHealthConstants.LOG_CONFIG);
        // Checked before parsing, so a missing value is reported as a config error naming the key
        // rather than reaching the parser.
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_CONFIG, text);
        JSONObject json;
        try {
            json = JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new IllegalConfigException("The log configuration item [" + LogHealthConstants.LOG_CONFIG + "] is not a JSON object: " + e.getMessage());
        }
        LogConfig logConfig = new LogConfig();
        JSONArray appenders = json.getJSONArray("appenders");
        // No appenders key gives an empty list rather than null.
        logConfig.setAppenders(appenders == null ? new ArrayList<>() : appenders.toJavaList(String.class));
        JSONObject kafka = json.getJSONObject(LogHealthConstants.KAFKA);
        if (kafka == null) {
            logConfig.setKafkaConfig(new KafkaConfig());
        } else {
            Map<String, String> kafkaConfigInLog = new HashMap<>();
            // Each value becomes text, so a number 9092 becomes "9092"; null values stay null.
            kafka.forEach((key, value) -> kafkaConfigInLog.put(key, value == null ? null : String.valueOf(value)));
            logConfig.setKafkaConfig(KafkaConfigFactory.createKafkaConfig(kafkaConfigInLog));
        }
        // Both are built on every call. getLogESConfig can throw, so a valid log.config still
        // fails when monitor.es.url is missing.
        logConfig.setLogEsConfig(getLogESConfig());
        logConfig.setLogstashConfig(getLogstashConfig());
        return logConfig;
    }

    /**
     * The Elasticsearch of the logs (monitor.es.url, .user, .password, .certificate.path,
     * .certificate.password); the scheme of the first address decides http or https.
     *
     * @throws IllegalConfigException when monitor.es.url is missing
     */
    public static LogESConfig getLogESConfig() {
        String url = System.getProperty(LogHealthConstants.MONITOR_ES_URL);
        LogHealthUtils.checkConfigValue(LogHealthConstants.MONITOR_ES_URL, url);
        LogESConfig config = new LogESConfig();
        config.setUrl(url);
        config.setSchema(url.trim().toLowerCase().startsWith("https") ? "https" : "http");
        config.setUser(System.getProperty(LogHealthConstants.MONITOR_ES_USER));
        config.setPassword(Encrypters.decode(System.getProperty(LogHealthConstants.MONITOR_ES_PASSWORD)));
        config.setCertPath(System.getProperty(LogHealthConstants.MONITOR_ES_CERT_PATH));
        config.setCertPassword(Encrypters.decode(System.getProperty(LogHealthConstants.MONITOR_ES_CERT_PASSWORD)));
        return config;
    }

    /**
     * The Logstash monitoring API (monitor.logstash.url, .user, .password); the url may be unset.
     */
    public static LogstashConfig getLogstashConfig() {
        LogstashConfig config = new LogstashConfig();
        // An unset url stays null; nothing here checks it.
        config.setUrl(System.getProperty(LogHealthConstants.LOGSTASH_URL));
        config.setUser(System.getProperty(LogHealthConstants.LOGSTASH_USER));
        config.setPassword(Encrypters.decode(System.getProperty(LogHealthConstants.LOGSTASH_PASSWORD)));
        return config;
    }
}
