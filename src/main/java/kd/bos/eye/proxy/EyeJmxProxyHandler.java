/*
 * Forwards to one fixed JMX endpoint on the chosen node; only the target path differs from the
 * base proxy.
 */
package kd.bos.eye.proxy;

import java.util.Map;

/**
 * Proxy of Jolokia (JMX over HTTP) requests to another eye node: a request naming the node in
 * proxynode goes on to that node's "/monitor/goldeye/jmxapi/" with its method, query and body.
 */
public class EyeJmxProxyHandler extends EyeProxyHandler {
    private static final String JMX_API = "/monitor/goldeye/jmxapi/";

    public EyeJmxProxyHandler(boolean checkPermission) {
        super(checkPermission);
    }

    /**
     * proxypath is ignored here, but the base class still removes it from the forwarded query.
     */
    @Override
    protected String targetPath(Map<String, String> params) {
        return JMX_API;
    }
}
