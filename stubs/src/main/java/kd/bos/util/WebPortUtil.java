package kd.bos.util;

/**
 * Stand-in for the host's kd.bos.util.WebPortUtil: the web port of this node, from the setting
 * "JETTY_WEB_PORT" (null when the node has no web port).
 */
public class WebPortUtil {

    public static String getWebPort(String defaultPort) {
        return System.getProperty("JETTY_WEB_PORT", defaultPort);
    }
}
