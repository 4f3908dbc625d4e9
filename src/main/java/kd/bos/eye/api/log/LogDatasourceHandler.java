/*
 * Reads the configured log data sources from LogDataSourceManager and replies with only the name
 * and number of each, in the manager's order. Any failure is logged and becomes code -1 with the
 * exception's message, so the client always gets a JSON reply.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * The configured log data sources a query may pick, as name and number (empty when a single
 * source is configured); their addresses and credentials are not given out.
 */
public class LogDatasourceHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(LogDatasourceHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            List<Map<String, String>> sources = new ArrayList<>();
            for (LogDataSourceInfo info : LogDataSourceManager.getMuiltDataSources()) {
                // Only these two fields are copied, which keeps every other field of
                // LogDataSourceInfo out of the reply; the number is the value a LogQueryRequest
                // carries in datasource.
                Map<String, String> source = new LinkedHashMap<>(2);
                source.put("name", info.getName());
                source.put("number", info.getNumber());
                sources.add(source);
            }
            response.setCode(0);
            response.setData(sources);
        } catch (Exception e) {
            log.error("query log data sources failed", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
