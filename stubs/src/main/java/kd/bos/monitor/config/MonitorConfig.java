package kd.bos.monitor.config;

/**
 * Stand-in for the host's kd.bos.monitor.config.MonitorConfig: ports of this node, from settings.
 */
public class MonitorConfig {

    public static String getRpcPort() {
        return System.getProperty("RPC_PORT");
    }
}
