/*
 * Reports the earliest and latest fbegintime in the account's t_dtx_transaction as epoch
 * milliseconds.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

/**
 * The time range of the account's recorded transactions: {mintime, maxtime} (epoch ms).
 */
public class DateRangeHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        // An aggregate without GROUP BY always returns exactly one row, so get(0) exists. When the
        // table is empty, mintime and maxtime are both null.
        return query(params, "select min(fbegintime) as mintime, max(fbegintime) as maxtime from t_dtx_transaction").get(0);
    }
}
