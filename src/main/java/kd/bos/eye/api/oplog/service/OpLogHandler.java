/*
 * Builds one WHERE clause with a placeholder for each non-empty filter, collecting the values in
 * the same order. It runs that clause twice: once for the total count, and once for the page, with
 * limit and offset added to a copy of the values. Rows come back as maps of strings. The request
 * reports -1 with the message when the DB is unset or anything fails.
 */
package kd.bos.eye.api.oplog.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * Pages through the operation log, newest first. Parameters: pageNum (from 1), pageSize, and the
 * optional filters userName, opType, startTime and endTime ("yyyy-MM-dd HH:mm:ss") and keyword
 * (in the object or the description). Replies {list, total}.
 */
public class OpLogHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(OpLogHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            if (!DBHelper.dbIsConfigured()) {
                throw new IllegalStateException("The monitor DB is not configured");
            }
            Map<String, ?> params = ExchangeVueUtils.parseParameters(exchange);
            // 1 = 1 lets every filter begin with "and", whether or not another filter came before
            // it.
            StringBuilder where = new StringBuilder(" where 1 = 1");
            // Holds the values in the order their ? marks appear, so the order of the appends must
            // match the clause.
            List<Object> values = new ArrayList<>();
            addFilter(where, values, " and fusername = ?", param(params, "userName"));
            addFilter(where, values, " and foptype = ?", param(params, "opType"));
            // The time strings are bound as text, and their comparison with foptime is left to the
            // database.
            addFilter(where, values, " and foptime >= ?", param(params, "startTime"));
            addFilter(where, values, " and foptime <= ?", param(params, "endTime"));
            String keyword = param(params, "keyword");
            // The keyword fills two ? marks with the same pattern, so the value is added twice.
            if (StringUtils.isNotEmpty(keyword)) {
                where.append(" and (fopobject like ? or fdescription like ?)");
                // % on both sides finds the keyword anywhere; a % or _ inside the keyword also
                // acts as a LIKE wildcard.
                values.add("%" + keyword + "%");
                values.add("%" + keyword + "%");
            }
            // An empty value means the defaults 20 and 1. A non-numeric value throws and ends in
            // code -1.
            int pageSize = Integer.parseInt(StringUtils.isEmpty(param(params, "pageSize")) ? "20" : param(params, "pageSize"));
            int pageNum = Integer.parseInt(StringUtils.isEmpty(param(params, "pageNum")) ? "1" : param(params, "pageNum"));

            DBRequest count = new DBRequest();
            count.setQueryRequest(new DBRequest.QueryRequest("select count(*) as total from T_MONITOR_OPLOG" + where, values));
            // Counted with the same filters but without paging, so total counts the matching rows
            // across all pages.
            String total = MetadataFactory.getStatement().executeQuery(count).get(0).getString("total");

            // A copy, so the count's value list is left as it was.
            List<Object> pageValues = new ArrayList<>(values);
            pageValues.add(pageSize);
            // The offset skips the earlier pages: pageNum 3 with pageSize 20 skips 40 rows and
            // returns rows 41 to 60.
            pageValues.add((pageNum - 1) * pageSize);
            DBRequest page = new DBRequest();
            // fid breaks ties between equal times, so the row order is fixed and a row neither
            // repeats nor vanishes between pages.
            page.setQueryRequest(new DBRequest.QueryRequest("select fid, fusername, foptime, fclientip, foptype, fopobject, fdescription"
                    + " from T_MONITOR_OPLOG" + where + " order by foptime desc, fid desc limit ? offset ?", pageValues));
            List<Map<String, String>> list = new ArrayList<>();
            for (Result row : MetadataFactory.getStatement().executeQuery(page)) {
                Map<String, String> entry = new HashMap<>(8);
                entry.put("id", row.getString("fid"));
                entry.put("userName", row.getString("fusername"));
                entry.put("opTime", row.getString("foptime"));
                entry.put("clientIp", row.getString("fclientip"));
                entry.put("opType", row.getString("foptype"));
                entry.put("opObject", row.getString("fopobject"));
                entry.put("description", row.getString("fdescription"));
                list.add(entry);
            }
            Map<String, Object> data = new HashMap<>(2);
            data.put("list", list);
            // Parsed so that total is a number in the JSON, while the row fields stay strings.
            data.put("total", Long.parseLong(total));
            response.setCode(0);
            response.setMsg("success");
            response.setData(data);
        } catch (Exception e) {
            log.error("query op log error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Gives the parameter as text, or null when it is absent, so a value that is not a string
     * still works with the filters.
     */
    private static String param(Map<String, ?> params, String name) {
        Object value = params.get(name);
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Adds the condition and its value together, so ? marks and values cannot fall out of step. A
     * null or empty value adds neither.
     */
    private static void addFilter(StringBuilder where, List<Object> values, String condition, String value) {
        if (StringUtils.isNotEmpty(value)) {
            where.append(condition);
            values.add(value);
        }
    }
}
