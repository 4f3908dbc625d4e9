/*
 * Parses the posted request, decodes the keyword, and lets prepare fix some request fields. It
 * then asks LogQueryUtils for the page and for the total of that same request. The page's raw JSON
 * passes through printTimes before jsonToDataArray turns it into the list. Any failure is logged
 * and sent as code -1 with the exception's message.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * Log query: POST a LogQueryRequest, get {total, list} with the matching lines of the page, newest
 * first. The keyword arrives Base64 (UTF-8) unless monitor.log.keyword.encrypt.enable is false.
 */
public class LogQueryHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(LogQueryHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            LogQueryRequest request = ExchangeVueUtils.parsePostJson(exchange, LogQueryRequest.class);
            // An empty body parses to null; it is stopped here so the client gets a readable
            // message.
            if (request == null) {
                throw new KDException("The query body is empty");
            }
            // Decoding is on unless the property is set to false, and a null or empty keyword is
            // left as it is. Text that is not valid Base64 makes decode throw
            // IllegalArgumentException, which ends the request with code -1.
            if (Boolean.parseBoolean(System.getProperty("monitor.log.keyword.encrypt.enable", "true"))
                    && request.getKeyword() != null && !request.getKeyword().isEmpty()) {
                request.setKeyword(new String(Base64.getDecoder().decode(request.getKeyword()), StandardCharsets.UTF_8));
            }
            // prepare runs before both the query and the count, so the page and the total use the
            // same filters.
            prepare(request);
            String result = printTimes(LogQueryUtils.query(request));
            // A HashMap keeps no key order, so total and list may print in either order.
            Map<String, Object> data = new HashMap<>(2);
            data.put("total", LogQueryUtils.count(request));
            data.put("list", LogQueryUtils.jsonToDataArray(result));
            response.setCode(0);
            response.setData(data);
        } catch (Exception e) {
            log.error("log query failed", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Sets what this kind of query fixes in the request.
     */
    protected void prepare(LogQueryRequest request) {
        // This handler always clears slowQuery, whatever the client sent; an override can fix
        // other values as well.
        request.setSlowQuery(false);
    }

    /**
     * A ClickHouse store gives the time of a line as a timestamp, which comes out as epoch
     * milliseconds; it is printed in the UTC form that Elasticsearch gives, which the list reads.
     */
    static String printTimes(String result) {
        JSONObject json = JSONObject.parseObject(result);
        // Reads the hit list at HITS inside HITS of the store's reply.
        JSONArray hits = json.getJSONObject(LogQueryUtils.HITS).getJSONArray(LogQueryUtils.HITS);
        // The formatter is made per call and set to UTC, as in LogQueryFactory.
        SimpleDateFormat utc = new SimpleDateFormat(LogQueryUtils.FORMAT_PARRERN);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int i = 0; i < hits.size(); i++) {
            JSONObject source = hits.getJSONObject(i).getJSONObject(LogQueryUtils.SOURCE);
            // Only numeric times are rewritten, and a time already given as a string is left
            // unchanged, so both kinds of store end up in one form. For example, 0 becomes the
            // first instant of 1970 in UTC.
            if (source != null && source.get(LogQueryUtils.TIME) instanceof Number) {
                source.put(LogQueryUtils.TIME, utc.format(new Date(source.getLongValue(LogQueryUtils.TIME))));
            }
        }
        return json.toJSONString();
    }
}
