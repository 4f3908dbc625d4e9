/*
 * Builds the eye HTTP server on the configured port, installs the monitor and business routes,
 * starts it and keeps it for stop. It then registers this node in the cluster registry under a key
 * of instance id, IP and monitor port. Both methods are synchronized on the class, so start and
 * stop never interleave.
 */
package kd.bos.eye;

import java.io.IOException;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.EyeHttpServer;
import kd.bos.eye.httpserver.EyeInstaller;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.util.JSONUtils;

/**
 * Starts the eye HTTP server on EYE_HTTP_PORT with every monitor route (and the business routes of
 * installIerp), and publishes this node in the cluster registry so that the other nodes see it.
 */
public class EyeServerMain {

    private static EyeHttpServer server;

    public static synchronized void start() throws IOException {
        EyeHttpServer httpServer = new EyeHttpServer(Integer.parseInt(EyeConfig.getEyePort()));
        EyeInstaller.install(httpServer);
        EyeInstaller.installIerp(httpServer);
        httpServer.start();
        // Stored only after start returns, so stop never acts on a server that failed to start.
        server = httpServer;

        EyeNodeInfo nodeInfo = EyeConfig.getNodeInfo();
        // The key has the form "<instanceId>(<ip>:<monitorPort>)"; the whole node info goes along
        // as JSON.
        String nodeKey = nodeInfo.getInstanceId() + "(" + nodeInfo.getIp() + ":" + nodeInfo.getMonitorPort() + ")";
        try {
            // A registry failure is rethrown as IOException, but the server is already running and
            // stays stored in server at that point.
            ClusterInstances.register(nodeKey, JSONUtils.toString(nodeInfo), nodeInfo.isStandaloneXNode());
        } catch (Exception e) {
            throw new IOException("Publishing the eye node failed: " + e.getMessage(), e);
        }
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }
}
