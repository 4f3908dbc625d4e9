/*
 * Lists every locked-business row of the account, with the newest lock first.
 */
package kd.bos.eye.api.dtx.service.lockedBusiness;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;

/**
 * The business data that the account's transactions hold locked, newest first.
 */
public class LockedBusinessHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        // There is no time window or limit, so every row in the table is returned.
        return query(params, "select fid, fxid, fscene, fbusinesskey, flocktime from t_dtx_locked_business order by flocktime desc, fid desc");
    }
}
