/*
 * Pages through the account's transactions in the requested window whose status is not SUCCESS,
 * returning the newest first.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.Map;

/**
 * The account's transactions in the window that did not succeed, newest first, a page at a time.
 */
public class NoSuccessInfosHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = window(params);
        // The page size defaults to 20 and the page number to 1, and both are counted from 1.
        int pageSize = Integer.parseInt(params.getOrDefault("pageSize", "20"));
        int pageNum = Integer.parseInt(params.getOrDefault("pageNum", "1"));
        // The offset skips earlier pages. For example, pageNum 3 with pageSize 20 skips 40 rows.
        // fid breaks ties between equal begin times so that pages do not overlap.
        return query(params, "select fid, fscene, fstatus, fbegintime, fendtime, frepairstate, ferror from t_dtx_transaction "
                        + "where fstatus <> 'SUCCESS' and fbegintime >= ? and fbegintime < ? order by fbegintime desc, fid desc limit ? offset ?",
                window[0], window[1], pageSize, (pageNum - 1) * pageSize);
    }
}
