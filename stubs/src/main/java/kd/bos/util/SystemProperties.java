package kd.bos.util;

/**
 * Stand-in for the host's kd.bos.util.SystemProperties: system properties, with the environment
 * as fallback for getWithEnv.
 */
public class SystemProperties {

    public static String get(String key) {
        return System.getProperty(key);
    }

    public static String getWithEnv(String key) {
        String value = System.getProperty(key);
        return value != null ? value : System.getenv(key);
    }
}
