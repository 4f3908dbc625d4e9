/*
 * Answers an HTTP request for the log lines of one trace. handle0 reads the parameters and fills
 * in a default time window and page size. It runs the query through LogQueryUtils and turns the
 * hits into rows of the columns in COLUMNS. Every outcome goes back as one JSON ApiResponse: code
 * 0 with the rows, or code -1 with the exception's message.
 */
package kd.bos.eye.api.log;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * The log lines of one trace, for the business web server: traceId (required), startTime and
 * endTime (UTC, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'; by default the last monitor.log.maxSearchRange days)
 * and size (default 100), as query or JSON body. Gives the lines as LogObjects, newest first.
 */
public class QueryLogHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(QueryLogHandler.class);
    /**
     * The fields kept in each returned row, in this order, as handed to jsonToListObject; dotted
     * names such as logtags.traceId are passed as they stand.
     */
    private static final List<String> COLUMNS = Arrays.asList("time", "level", "appName", "ip", "instanceId", "className",
            "methodName", "line", "message", "stacktrace", "logtags.traceId", "logtags.tenantId", "logtags.accountId",
            "logtags.userName");

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = getParams(exchange, false);
            String traceId = param(params, "traceId");
            if (StringUtils.isEmpty(traceId)) {
                throw new KDException("The param traceId can not be empty!");
            }
            // SimpleDateFormat keeps state while it formats, so each request builds its own. It is
            // forced to UTC so the default window is in the same zone as the times a caller sends.
            SimpleDateFormat utc = new SimpleDateFormat(LogQueryUtils.FORMAT_PARRERN);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            long now = System.currentTimeMillis();
            String start = param(params, "startTime");
            String end = param(params, "endTime");
            String size = param(params, "size");
            LogQueryRequest request = new LogQueryRequest();
            request.setTraceId(traceId);
            // With no startTime the window opens getMaxRange() days before now. With 7 days that
            // is now minus 604,800,000 ms, and the long literal keeps the product out of int
            // overflow. Times the caller gives are passed on unchecked.
            request.setTime(Arrays.asList(
                    StringUtils.isEmpty(start) ? utc.format(new Date(now - LogQueryUtils.getMaxRange() * 86400000L)) : start,
                    StringUtils.isEmpty(end) ? utc.format(new Date(now)) : end));
            // A size that is not a number throws NumberFormatException here, which the catch turns
            // into code -1 and the parser's message.
            request.setSize(StringUtils.isEmpty(size) ? 100 : Integer.parseInt(size));
            response.setData(LogQueryUtils.jsonToListObject(LogQueryHandler.printTimes(LogQueryUtils.query(request)), COLUMNS));
            response.setCode(0);
        } catch (Exception e) {
            log.error("query log by trace failed", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Written outside the try so the caller always gets a JSON body, even after a failure.
        writeJson(JSONUtils.toString(response), exchange);
    }

    private static String param(Map<String, String> params, String key) {
        // Read as Object and converted with String.valueOf, so a value that is not a String at run
        // time, such as a number, comes back as its text instead of failing a cast; a missing key
        // gives null.
        Object value = ((Map<?, ?>) params).get(key);
        return value == null ? null : String.valueOf(value);
    }
}
