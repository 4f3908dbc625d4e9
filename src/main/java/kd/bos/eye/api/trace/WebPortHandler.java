/*
 * Replies with the web server port in an ApiResponse with code 0, read from the system property on
 * every request.
 */
package kd.bos.eye.api.trace;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The port of the monitor's web server (EYE_HTTP_PORT), by which the trace pages address it.
 */
public class WebPortHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        // Integer.getInteger gives null when the property is unset or not a number, so data is
        // then null.
        response.setData(Integer.getInteger("EYE_HTTP_PORT"));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
