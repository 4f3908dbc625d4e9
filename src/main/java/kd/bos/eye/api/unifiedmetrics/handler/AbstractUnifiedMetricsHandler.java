/*
 * Template for the unified-metrics routes. handle0 resolves the current metric storage and passes
 * it, with the exchange, to the subclass's query. It wraps the result or the error in one
 * ApiResponse written as JSON, so subclasses only implement query.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.api.unifiedmetrics.impl.MetricSpiServiceLoaderImpl;
import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * A unified-metrics route: replies {code:0, msg:"success", data} with what query gives from the
 * configured metric storage, or {code:-1, msg} when the request or the storage fails.
 */
abstract class AbstractUnifiedMetricsHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(AbstractUnifiedMetricsHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            // The storage is looked up on each request, so a changed storage type takes effect on
            // the next call. An unknown type throws here and is reported like any other failure.
            response.setData(query(exchange, MetricSpiServiceLoaderImpl.getMetricStorage()));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            LOGGER.error("unified metrics query error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * query may throw to reject a request; its return value becomes data.
     */
    protected abstract Object query(HttpExchange exchange, MetricStorage storage) throws IOException;
}
