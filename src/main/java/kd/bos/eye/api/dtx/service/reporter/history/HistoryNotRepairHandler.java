/*
 * Lists the account's failed transactions in the window whose repair state is NOT_REPAIRED, with
 * the newest first.
 */
package kd.bos.eye.api.dtx.service.reporter.history;

import com.sun.net.httpserver.HttpExchange;

import java.sql.Timestamp;
import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * The account's failed transactions of the window that are not repaired, newest first.
 */
public class HistoryNotRepairHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        Timestamp[] window = window(params);
        // The window's start is inclusive and its end is exclusive. There is no page limit, so
        // every matching row is returned.
        return query(params, "select fid, fscene, fstatus, fbegintime, fendtime, ferror from t_dtx_transaction "
                + "where frepairstate = 'NOT_REPAIRED' and fbegintime >= ? and fbegintime < ? order by fbegintime desc, fid desc", window[0], window[1]);
    }
}
