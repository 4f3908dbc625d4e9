/*
 * Searches the account's transactions in the requested window, optionally filtered by scene and
 * status, with the newest first.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Searches the account's transaction records in the window by scene and status (each optional),
 * newest first, at most pageSize (100) of them.
 */
public class SearchLogHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = window(params);
        StringBuilder sql = new StringBuilder("select fid, fscene, fstatus, fbegintime, fendtime, frepairstate, ferror from t_dtx_transaction "
                + "where fbegintime >= ? and fbegintime < ?");
        List<Object> values = new ArrayList<>(Arrays.asList(window[0], window[1]));
        // A filter name becomes its column by prefixing "f" (scene becomes fscene, status becomes
        // fstatus). Only these two fixed names reach the SQL, and the values are bound as
        // parameters.
        for (String filter : new String[]{"scene", "status"}) {
            if (params.get(filter) != null && !params.get(filter).isEmpty()) {
                sql.append(" and f").append(filter).append(" = ?");
                values.add(params.get(filter));
            }
        }
        // Values are appended in the same order as the placeholders, so the limit is bound last.
        // For example, with a scene given and no status, the values are start, end, scene, 100.
        values.add(Integer.parseInt(params.getOrDefault("pageSize", "100")));
        return query(params, sql + " order by fbegintime desc, fid desc limit ?", values.toArray());
    }
}
