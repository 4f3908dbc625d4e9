/*
 * Looks up the span names one service reported in the shared TraceHandlerV2.storage and writes
 * them as a JSON array.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * Zipkin v1 API of the trace UI, .../api/v1/spans?serviceName=: the span names of a service.
 */
public class TraceSpanHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A request without serviceName asks the storage for the empty name.
        Object serviceName = getParams(exchange, false).get("serviceName");
        writeJson(JSONUtils.toString(TraceHandlerV2.storage.traceSpanNames(serviceName == null ? "" : serviceName.toString())), exchange);
    }
}
