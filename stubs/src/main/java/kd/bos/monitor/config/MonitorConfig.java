package kd.bos.monitor.config;

import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the host's kd.bos.monitor.config.MonitorConfig: ports of this node, from settings.
 */
public class MonitorConfig {

    public static String getRpcPort() {
        return System.getProperty("RPC_PORT");
    }

    /**
     * The address this node's monitor server is reached at: the address the node publishes.
     */
    public static String getMonitorIp() {
        return NetAddressUtils.getLocalIpAddress();
    }

    /**
     * The port of this node's monitor server (setting EYE_HTTP_PORT).
     */
    public static String getMonitorPort() {
        return System.getProperty("EYE_HTTP_PORT");
    }
}
