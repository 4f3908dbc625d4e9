/*
 * Counts the account's transactions by status within the report window, which is today unless a
 * subclass overrides it. The result also includes their total.
 */
package kd.bos.eye.api.dtx.service.reporter.realtime;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * The account's transactions of today by status, with their total.
 */
public class OverViewHandler extends DtxHandler {

    /**
     * The window reported: today so far.
     */
    protected Timestamp[] reportWindow(Map<String, String> params) {
        // The history subclass overrides this hook to use a requested window instead.
        return today();
    }

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = reportWindow(params);
        // countsByStatus turns the grouped (fstatus, num) rows into one map, adding "total" as the
        // sum.
        return countsByStatus(query(params, "select fstatus, count(*) as num from t_dtx_transaction "
                + "where fbegintime >= ? and fbegintime < ? group by fstatus", window[0], window[1]));
    }
}
