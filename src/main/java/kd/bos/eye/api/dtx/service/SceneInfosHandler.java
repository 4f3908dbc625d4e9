/*
 * Returns the distinct scenes found in the account's transactions as a sorted list of values.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * The scenes that the account's transactions ran in.
 */
public class SceneInfosHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) throws Exception {
        // Each row has only the fscene column, and that single column's value is the list element.
        return query(params, "select distinct fscene from t_dtx_transaction order by fscene").stream()
                .map(row -> row.get("fscene")).collect(Collectors.toList());
    }
}
