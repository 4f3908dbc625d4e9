package kd.bos.monitor.httpserver;

import org.jolokia.jvmagent.handler.JolokiaHttpHandler;

/**
 * Stand-in for the host's kd.bos.monitor.httpserver.MonitorInstaller. The host's monitor has not
 * started a Jolokia handler here, so the field stays null.
 */
public class MonitorInstaller {
    public static JolokiaHttpHandler jolokiaHttpHandler;
}
