/*
 * Holds the configuration keys, Kafka client property names, default timeouts, thresholds and date
 * format shared by the log health checks. The camelCase keys name entries of the Kafka section of
 * the log configuration, which KafkaConfigFactory translates into the dotted Kafka client property
 * names.
 */
package kd.bos.eye.api.loghealth.common;

import java.time.format.DateTimeFormatter;

public class LogHealthConstants {

    /**
     * These dotted keys name configuration items rather than Kafka client properties. LOG_CONFIG
     * is the item named in the checker's error message when Kafka output is missing.
     */
    public static final String LOG_CONFIG = "log.config";
    public static final String MONITOR_ES_URL = "monitor.es.url";
    public static final String MONITOR_ES_PASSWORD = "monitor.es.password";
    public static final String MONITOR_ES_USER = "monitor.es.user";
    public static final String MONITOR_ES_CERT_PATH = "monitor.es.certificate.path";
    public static final String MONITOR_ES_CERT_PASSWORD = "monitor.es.certificate.password";
    public static final String LOG_TOPIC = "topic";
    public static final String LOG_BROKER_LIST = "brokerList";
    public static final String LOG_USER_NAME = "userName";
    public static final String LOG_PASSWORD = "password";
    public static final String LOG_SECURITY_PROTOCOL = "securityProtocol";
    public static final String LOG_SSL_TRUST_STORE_LOCATION = "sslTruststoreLocation";
    public static final String LOG_SSL_TRUST_STORE_PASSWORD = "sslTruststorePassword";
    public static final String LOG_SSL_KEY_PASSWORD = "sslKeyPassword";
    public static final String LOG_SSL_KEY_STORE_TYPE = "sslKeystoreType";
    public static final String LOG_SSL_KEY_STORE_LOCATION = "sslKeystoreLocation";
    public static final String LOG_SSL_KEY_STORE_PASSWORD = "sslKeystorePassword";
    public static final String LOG_SASL_MECHANISM = "saslMechanism";
    public static final String LOG_SASL_LOGINMODULECLASS = "loginModuleClass";

    /**
     * Matched exactly against the configured appender names, so the comparison is case-sensitive.
     */
    public static final String KAFKA = "kafka";

    /**
     * Standard Kafka client property names. SASL_JAAS_CONFIG and the three SSL password keys are
     * the ones the config checker overwrites with asterisks before returning the configuration.
     */
    public static final String BOOTSTRAP_SERVERS_CONFIG="bootstrap.servers";
    public static final String SECURITY_PROTOCOL = "security.protocol";
    public static final String SSL_TRUSTSTORE_LOCATION="ssl.truststore.location";
    public static final String SSL_TRUSTSTORE_PASSWORD="ssl.truststore.password";
    public static final String SSL_KEY_PASSWORD="ssl.key.password";
    public static final String SSL_KEYSTORE_LOCATION="ssl.keystore.location";
    public static final String SSL_KEYSTORE_PASSWORD="ssl.keystore.password";
    public static final String SASL_JAAS_CONFIG = "sasl.jaas.config";
    public static final String SASL_MECHANISM = "sasl.mechanism";
    public static final String REQUEST_TIMEOUT_MS = "request.timeout.ms";
    /**
     * Kept as strings because they go straight into java.util.Properties through setProperty;
     * 10000 milliseconds is ten seconds.
     */
    public static final String DEFAULT_REQUEST_TIMEOUT_MS = "10000";
    public static final String API_TIMEOUT_MS = "default.api.timeout.ms";
    public static final String DEFAULT_API_TIMEOUT_MS = "10000";

    public static final String LOGSTASH_URL = "monitor.logstash.url";
    public static final String LOGSTASH_USER = "monitor.logstash.user";
    public static final String LOGSTASH_PASSWORD = "monitor.logstash.password";


    /**
     * 3000 milliseconds, matching the 3 s in the name.
     */
    public static final long WAIT_TIME_3_S = 3000L;

    public static final long KAFKA_BACKLOG_SIZE_THRESHOLD = 3000;
    public static final long LOGSTASH_BACKLOG_SIZE_THRESHOLD = 3000;
    public static final long ES_DISK_PERCENT_THRESHOLD = 90;

    /**
     * Uses a 24-hour clock with seconds and pads each field to two digits, except the four-digit
     * year. The ES sampler uses it to stamp sample times.
     */
    public static DateTimeFormatter DATE_TIME_FOMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    public static final String LOG_CONFIG_KEY = "logConfig";
}
