/*
 * Turns the Kafka section of the log configuration, a map of camelCase keys, into a KafkaConfig
 * holding the broker list, the topic and a Kafka client Properties object. The broker list and
 * topic are passed to LogHealthUtils.checkConfigValue first. The properties always get bootstrap
 * servers and two ten-second timeouts, and security settings are added only when a security
 * protocol is given, with SASL, SSL or both chosen by its name.
 */
package kd.bos.eye.api.loghealth.entity.config;

import java.util.Map;
import java.util.Properties;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.util.LogHealthUtils;
import kd.bos.kafka.KafkamqFactory;
import kd.bos.util.StringUtils;

import org.apache.kafka.common.security.auth.SecurityProtocol;

public class KafkaConfigFactory {

    public static KafkaConfig createKafkaConfig(Map<String,String> kafkaConfigInLog){
        KafkaConfig kafkaConfig = new KafkaConfig();

        Properties kafkaConfigProps = new Properties();

        String kafkaServerUrl = getKafkaServerUrlInLog(kafkaConfigInLog);

        String topic = getLogTopic(kafkaConfigInLog);

        kafkaConfig.setServerUrl(kafkaServerUrl);
        kafkaConfig.setTopic(topic);
        kafkaConfig.setKafkaProperties(kafkaConfigProps);

        kafkaConfigProps.setProperty(LogHealthConstants.BOOTSTRAP_SERVERS_CONFIG,kafkaServerUrl);
        kafkaConfigProps.setProperty(LogHealthConstants.REQUEST_TIMEOUT_MS,LogHealthConstants.DEFAULT_REQUEST_TIMEOUT_MS);
        kafkaConfigProps.setProperty(LogHealthConstants.API_TIMEOUT_MS,LogHealthConstants.DEFAULT_API_TIMEOUT_MS);

        // A missing or empty protocol returns here with only the three base properties, so no
        // security.protocol entry is set.
        String securityProtocol = kafkaConfigInLog.get(LogHealthConstants.LOG_SECURITY_PROTOCOL);
        if (StringUtils.isEmpty(securityProtocol)){
            return kafkaConfig;
        }
        kafkaConfigProps.setProperty(LogHealthConstants.SECURITY_PROTOCOL,securityProtocol);

        // The value is compared against the names of Kafka's SecurityProtocol constants, exactly
        // and case-sensitively. A value such as PLAINTEXT, or an unknown one, is still written to
        // security.protocol but adds no SASL or SSL entries.
        if (SecurityProtocol.SASL_PLAINTEXT.name.equals(securityProtocol)){
            setSASLConfig(kafkaConfigProps,kafkaConfigInLog);
        } else if (SecurityProtocol.SSL.name.equals(securityProtocol)){
            setSSLConfig(kafkaConfigProps,kafkaConfigInLog);
        } else if (SecurityProtocol.SASL_SSL.name.equals(securityProtocol)){
            // SASL_SSL needs both the SASL login settings and the SSL stores.
            setSASLConfig(kafkaConfigProps,kafkaConfigInLog);
            setSSLConfig(kafkaConfigProps,kafkaConfigInLog);
        }

        return kafkaConfig;
    }

    /**
     * Reads brokerList, which becomes both the KafkaConfig server URL and bootstrap.servers.
     */
    private static String getKafkaServerUrlInLog(Map<String, String> kafkaConfigInLog) {
        String brokerList = kafkaConfigInLog.get(LogHealthConstants.LOG_BROKER_LIST);
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_BROKER_LIST,brokerList);
        return brokerList;
    }

    private static String getLogTopic(Map<String, String> kafkaConfigInLog) {
        String topic = kafkaConfigInLog.get(LogHealthConstants.LOG_TOPIC);
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_TOPIC,topic);
        return topic;
    }

    private static void setSASLConfig(Properties kafkaConfigProps, Map<String, String> kafkaConfigInLog) {
        String saslMechanism = kafkaConfigInLog.get(LogHealthConstants.LOG_SASL_MECHANISM);
        // Only a null mechanism falls back to PLAIN; an empty string is passed through unchanged.
        saslMechanism = saslMechanism==null ? "PLAIN" : saslMechanism;
        kafkaConfigProps.setProperty(LogHealthConstants.SASL_MECHANISM,saslMechanism);
        String loginModule = kafkaConfigInLog.get(LogHealthConstants.LOG_SASL_LOGINMODULECLASS);
        // The login module class, user name and password are handed unchecked to KafkamqFactory,
        // which builds the JAAS string stored under sasl.jaas.config.
        String jaasConfig = KafkamqFactory.getSaslJaasConfig(loginModule,kafkaConfigInLog.get(LogHealthConstants.LOG_USER_NAME),kafkaConfigInLog.get(LogHealthConstants.LOG_PASSWORD));
        kafkaConfigProps.setProperty(LogHealthConstants.SASL_JAAS_CONFIG,jaasConfig);
    }

    private static void setSSLConfig(Properties kafkaConfigProps, Map<String, String> kafkaConfigInLog) {
        String trustStoreLocation = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_TRUST_STORE_LOCATION);
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_SSL_TRUST_STORE_LOCATION,trustStoreLocation);
        String trustStorePassword = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_TRUST_STORE_PASSWORD);
        // Only the truststore location and password go through checkConfigValue. The key and
        // keystore values below may be null and are passed on as read.
        LogHealthUtils.checkConfigValue(LogHealthConstants.LOG_SSL_TRUST_STORE_PASSWORD,trustStorePassword);
        String keyPassword = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_KEY_PASSWORD);
        String keystoreType = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_KEY_STORE_TYPE);
        String keyStoreLocation = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_KEY_STORE_LOCATION);
        String keyStorePassword = kafkaConfigInLog.get(LogHealthConstants.LOG_SSL_KEY_STORE_PASSWORD);
        KafkamqFactory.addSslConfig(kafkaConfigProps,trustStoreLocation,trustStorePassword,keyPassword,keystoreType,keyStoreLocation,keyStorePassword);
    }
}
