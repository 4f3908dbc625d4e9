/*
 * Takes the target from the request path instead of from query parameters. The host after the
 * marker is checked against the registered nodes' host addresses, and everything after the marker
 * and the character that follows it becomes the URL. The raw query is passed on whole. Constructed
 * with checkPermission false, so only the base login checks apply.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.service.EyeServerService;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Reverse proxy of the path form "/eye/proxy2/abc?/&lt;host:port&gt;/monitor/&lt;rest&gt;" (pages whose
 * relative links must stay under the proxy): the request goes on to
 * "http://&lt;host:port&gt;/monitor/&lt;rest&gt;" with its method, query and body and the proxy header. The
 * target must be the host address (hostIp:hostMonitorPort) of a registered eye node.
 */
public class EyeProxyHandler2 extends EyeProxyHandler {
    private static final String ROUTE = "/eye/proxy2";
    private static final String MONITOR = "/monitor";

    public EyeProxyHandler2() {
        super(false);
    }

    @Override
    protected String targetUrl(HttpExchange exchange) {
        String path = exchange.getRequestURI().getRawPath();
        path = path.substring(path.indexOf(ROUTE) + ROUTE.length());
        String targetHost = extractTargetHost(path);
        if (targetHost == null || !isRegisteredNode(targetHost)) {
            throw new IllegalArgumentException(LangRes.get("EyeProxyHandler_0", "当前IP[{0}]已不存在,请刷新注册中心重试", targetHost));
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        return "http://" + path.substring(path.indexOf("abc") + 4) + (rawQuery == null ? "" : "?" + rawQuery);
    }

    /**
     * The "host:port" after "abc" and the one character that follows it, up to "/monitor".
     */
    static String extractTargetHost(String path) {
        int markerIndex = path.indexOf("abc");
        // Null when nothing follows the marker; a path with no "/monitor" after the host also
        // gives null.
        if (markerIndex == -1 || path.length() < markerIndex + 4) {
            return null;
        }
        String sub = path.substring(markerIndex + 4);
        int monitorPos = sub.indexOf(MONITOR);
        return monitorPos == -1 ? null : sub.substring(0, monitorPos);
    }

    private static boolean isRegisteredNode(String targetHost) {
        for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
            // Only host addresses count here, unlike registeredNode, which also accepts a node's
            // own address.
            if (targetHost.equals(node.getHostIp() + ":" + node.getHostMonitorPort())) {
                return true;
            }
        }
        return false;
    }
}
