/*
 * Turns a request into an operation log entry. It parses the parameters, maps opType to an OpType
 * constant and passes the exchange, the object and the description to the shared OpLogger.
 */
package kd.bos.eye.api.oplog.add;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * Records an operation that the page performed: {opType (an OpType name), opObject, description}.
 */
public class AddOpDataHandler extends AbstractHttpHandler {
    /**
     * Getting this from OpLogManager loads that class, which starts its writer thread and the
     * daily cleanup.
     */
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, ?> params = ExchangeVueUtils.parseParameters(exchange);
            // valueOf needs the exact constant name, so "EDIT" works but "edit" does not. A
            // missing opType becomes "null" and fails in the same way.
            OpType opType = OpType.valueOf(String.valueOf(params.get("opType")));
            OPLOGGER.opLog(exchange, opType, (String) params.get("opObject"), (String) params.get("description"));
            response.setCode(0);
            response.setMsg("success");
        } catch (IllegalArgumentException e) {
            // valueOf's message names the enum and the rejected value, and the reply repeats it.
            response.setCode(-1);
            response.setMsg("Unknown opType: " + e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
