package kd.bos.eye.proxy;

/**
 * Calls between eye nodes carry this header; a request with it needs no login. Every node of a
 * cluster takes the value from the setting monitor.proxy.header.value.
 */
public class EyeProxyHandler {
    public static final String PROXY_HEADER_KEY = "monitor-eye-proxy";
    public static final String PROXY_HEADER_VALUE = System.getProperty("monitor.proxy.header.value", "eye-proxy");
}
