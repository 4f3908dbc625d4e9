/*
 * Routes flame-graph requests by the path text after /graph/. The routes start a profiling job,
 * read a job's state from FlameGraphsCache, or stream a stored graph. Every route except a
 * successful view or download ends in one JSON reply. Its code starts at -1 and is set to 0 only
 * on success. An exception in any branch is logged and turned into a -1 reply carrying its
 * message.
 */
package kd.bos.eye.api.flamegraphs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.eye.api.flamegraphs.profiler.MyAsyncProfiler;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * Flame graphs of this node. The endpoint is the text after "/graph/": execute (POST a
 * FlameGraphVO; the sample time may not pass the configured maximum) answers the id of the new
 * graph, status?id= its state, view?id= shows the finished graph and download?id= hands it out as
 * a file.
 */
public class FlameGraphHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(FlameGraphHandler.class);
    private static final String PLACEHOLDER = "/graph/";

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        String reqPath = exchange.getRequestURI().getPath();
        // A path without /graph/ yields an empty endpoint, which falls through to the
        // unknown-endpoint message. For example, /x/graph/status yields "status".
        int pos = reqPath.indexOf(PLACEHOLDER);
        String endPoint = pos < 0 ? "" : reqPath.substring(pos + PLACEHOLDER.length());
        try {
            if ("execute".equals(endPoint)) {
                execute(exchange, response);
            } else if ("status".equals(endPoint)) {
                String id = getParams(exchange, false).get("id");
                FlameGraphsMsg msg = FlameGraphsCache.getMsg(id);
                if (msg == null) {
                    response.setMsg(LangRes.get("FlameGraphHandler_3", "火焰图不存在"));
                } else {
                    response.setCode(0);
                    response.setData(msg);
                }
            } else if ("view".equals(endPoint) || "download".equals(endPoint)) {
                String id = getParams(exchange, false).get("id");
                // writeGraph returns true only after writing the response itself, so returning
                // here keeps a JSON reply from being written on top of it.
                if (writeGraph(exchange, id, "download".equals(endPoint))) {
                    return;
                }
                response.setMsg(LangRes.get("FlameGraphHandler_3", "火焰图不存在"));
            } else {
                response.setMsg(LangRes.get("FlameGraphHandler_4", "未知的火焰图接口: {0}", endPoint));
            }
        } catch (Exception e) {
            LOGGER.error("flameGraph exception", e);
            // The code is reset because a branch may already have set 0 before throwing.
            response.setCode(-1);
            response.setMsg("flameGraph exception, message: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void execute(HttpExchange exchange, ApiResponse<Object> response) throws IOException {
        FlameGraphVO flameGraphVO = ExchangeVueUtils.parseJsonFromPost(exchange, FlameGraphVO.class);
        if (flameGraphVO == null) {
            response.setMsg(LangRes.get("FlameGraphHandler_0", "参数为空"));
            return;
        }
        // The platform check comes before the sample time is parsed, so an unsupported system is
        // refused whatever the request holds.
        if (!AsyncProfilerConfig.isAsyncProfilerAvailable()) {
            response.setMsg(LangRes.get("FlameGraphHandler_1", "当前系统不支持生成火焰图"));
            return;
        }
        // Both values are strings parsed here. A missing or non-numeric value throws
        // NumberFormatException, which handle0 reports as a flame graph exception. With a limit of
        // 60, a request for 90 is refused and one for 60 is accepted.
        int maxSampleTimeSeconds = Integer.parseInt(FlameConfigHandler.getFlameConfigVO().getMaxSampleTimeSeconds());
        if (Integer.parseInt(flameGraphVO.getSampleTimeSeconds()) > maxSampleTimeSeconds) {
            response.setMsg(LangRes.get("FlameGraphHandler_2", "采样时间不能超过{0}秒", String.valueOf(maxSampleTimeSeconds)));
            return;
        }
        Map<String, Object> data = new HashMap<>(2);
        // The id returned by MyAsyncProfiler.execute is the key the client later sends to status,
        // view and download.
        data.put("id", MyAsyncProfiler.execute(flameGraphVO));
        response.setCode(0);
        response.setData(data);
    }

    /**
     * Writes the stored graph as an HTML page, or as a file to save; false when there is none.
     */
    private boolean writeGraph(HttpExchange exchange, String id, boolean download) throws IOException {
        InputStream in = FlameGraphsCache.getInputStream(id);
        if (in == null) {
            return false;
        }
        try {
            // Both modes serve the graph as HTML. Download only adds the attachment header, so the
            // browser saves it as the id plus the profiler's file suffix.
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
            if (download) {
                exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + id + MyAsyncProfiler.FILE_SUFFIX + "\"");
            }
            // Length 0 makes the server send the body in chunks, because the file's size is not
            // read first.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            IOUtils.copy(in, out);
            // Closing the response body ends the exchange. The input stream is closed in finally
            // even if the copy fails.
            out.close();
        } finally {
            IOUtils.close(in);
        }
        return true;
    }
}
