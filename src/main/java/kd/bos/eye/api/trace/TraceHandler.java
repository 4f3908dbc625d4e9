/*
 * Serves the same index page for every trace address, passing the part of the path before /traces
 * to TraceResourceHandler.writeResource as base.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;

/**
 * The trace UI's page of one trace, .../traces/{traceId}: the UI's index page (under path on the
 * classpath), which shows the trace named in the address.
 */
public class TraceHandler extends AbstractHttpHandler {
    private static final String TRACES = "/traces/";
    private final String path;

    public TraceHandler(String path) {
        this.path = path;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        String reqPath = exchange.getRequestURI().getPath();
        int pos = reqPath.indexOf(TRACES);
        // For "/ui/traces/abc" the base is "/ui"; a path ending in "/traces" with no slash after
        // it is cut at its last "/traces".
        String base = pos < 0 ? reqPath.substring(0, reqPath.lastIndexOf("/traces")) : reqPath.substring(0, pos);
        TraceResourceHandler.writeResource(exchange, path + "/index.html", base);
    }
}
