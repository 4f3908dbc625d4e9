package kd.bos.kafka;

import java.util.Properties;

/**
 * Stand-in for the host's kd.bos.kafka.KafkamqFactory: the security settings of the host's Kafka
 * clients.
 */
public class KafkamqFactory {
    private static final String PLAIN_LOGIN_MODULE = "org.apache.kafka.common.security.plain.PlainLoginModule";

    /**
     * The JAAS line of a SASL login; the plain login module when none is named.
     */
    public static String getSaslJaasConfig(String loginModule, String user, String password) {
        String module = loginModule == null || loginModule.isEmpty() ? PLAIN_LOGIN_MODULE : loginModule;
        return module + " required username=\"" + quote(user) + "\" password=\"" + quote(password) + "\";";
    }

    /**
     * Adds the Kafka client's SSL settings; a null value is left out.
     */
    public static void addSslConfig(Properties props, String truststoreLocation, String truststorePassword, String keyPassword,
                                    String keystoreType, String keystoreLocation, String keystorePassword) {
        put(props, "ssl.truststore.location", truststoreLocation);
        put(props, "ssl.truststore.password", truststorePassword);
        put(props, "ssl.key.password", keyPassword);
        put(props, "ssl.keystore.type", keystoreType);
        put(props, "ssl.keystore.location", keystoreLocation);
        put(props, "ssl.keystore.password", keystorePassword);
    }

    private static void put(Properties props, String key, String value) {
        if (value != null) {
            props.setProperty(key, value);
        }
    }

    private static String quote(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
