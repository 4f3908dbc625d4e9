package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the host's kd.bos.monitor.httpserver.HttpServerHandler: the extension that attaches
 * a route to a host web server (Jetty in the host). No such extension is registered here.
 */
public interface HttpServerHandler {
    void addHandler(Object server, String context, HttpHandler handler);
}
