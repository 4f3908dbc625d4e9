/*
 * Returns the stored fmethodparams value of the transaction given by the id parameter.
 */
package kd.bos.eye.api.dtx.service.methodparams;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dtx.service.DtxHandler;
import kd.bos.eye.api.log.KDException;

/**
 * The method parameters that a transaction (parameter id) was called with.
 */
public class MethodParamsHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        // The id must be a decimal long, and it is bound as a parameter.
        List<Map<String, Object>> rows = query(params, "select fmethodparams from t_dtx_transaction where fid = ?",
                Long.parseLong(required(params, "id")));
        // An unknown id is reported as an error instead of returning null.
        if (rows.isEmpty()) {
            throw new KDException("No transaction " + params.get("id"));
        }
        return rows.get(0).get("fmethodparams");
    }
}
