/*
 * Answers a page-authorized HTTP request with the metric definitions bundled in the metrics.json
 * resource. The definitions are wrapped in an ApiResponse with code 0 and message "success". The
 * handler also records an operation-log entry for the query before writing the JSON reply.
 */
package kd.bos.eye.api.dashboard.metrics;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.mservice.monitor.lang.LangResourceStreamFactory;
import kd.bos.util.JSONUtils;

@PageAuthCheck
public class MetricsConfigHandler extends AbstractHttpHandler {

    private static Log logger = LogFactory.getLog(MetricsConfigHandler.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange httpExchange) throws IOException {
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setCode(0);
        apiResponse.setMsg("success");

        // Parsing happens before the op-log entry, so a failure while reading or parsing the
        // resource leaves no log entry.
        JSONArray jsonArr = parseConfigJson();
        apiResponse.setData(jsonArr);
        OPLOGGER.opLog(httpExchange, OpType.EXECUTE, LangRes.get("WidgetsHandler_1", "微件列表"), LangRes.get("WidgetsHandler_2", "查询指标列表"));
        writeJson(JSONUtils.toString(apiResponse), httpExchange);
    }

    /**
     * Loads the resource through the context class loader. If it is absent, requireNonNull throws
     * NullPointerException, which is not caught here. If an IOException occurs, it is logged and
     * whatever text was read so far is still parsed.
     */
    private JSONArray parseConfigJson() {

        StringBuilder builder = new StringBuilder();

        try {
            try (InputStream inputStream = LangResourceStreamFactory.getResourceStream(Thread.currentThread().getContextClassLoader(),
                    "metrics.json");
                 InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(inputStream));
                 BufferedReader reader = new BufferedReader(inputStreamReader);) {

                String tempString = null;

                while ((tempString = reader.readLine()) != null) {
                    // Lines are joined without their line breaks; this works for JSON only because
                    // a line break is ordinary whitespace between tokens.
                    builder.append(tempString);
                }

            }
        } catch (IOException e) {
            logger.error(e);
        }

        return JSONArray.parseArray(builder.toString());
    }

}
