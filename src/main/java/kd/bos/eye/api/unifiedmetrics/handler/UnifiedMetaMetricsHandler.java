/*
 * Passes the optional keyword query parameter to the storage's metric listing; the base class
 * wraps the returned list.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;

/**
 * The metrics of the metric storage, by name ({name, type, help}); parameter keyword filters the
 * names.
 */
public class UnifiedMetaMetricsHandler extends AbstractUnifiedMetricsHandler {

    @Override
    protected Object query(HttpExchange exchange, MetricStorage storage) throws IOException {
        Map<String, String> params = getParams(exchange, false);
        // Without the parameter the keyword stays null, which metricNames takes as no filter.
        Object keyword = params == null ? null : params.get("keyword");
        return storage.metricNames(keyword == null ? null : String.valueOf(keyword));
    }
}
