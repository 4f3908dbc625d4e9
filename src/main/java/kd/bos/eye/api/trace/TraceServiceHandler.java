/*
 * Relays the list of service names from the shared TraceHandlerV2.storage to the UI as JSON; the
 * request takes no parameters.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.util.JSONUtils;

/**
 * Zipkin v1 API of the trace UI, .../api/v1/services: the names of the services that reported
 * spans.
 */
public class TraceServiceHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // A storage failure is not caught here and leaves handle0.
        writeJson(JSONUtils.toString(TraceHandlerV2.storage.traceServices()), exchange);
    }
}
