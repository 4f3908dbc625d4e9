/*
 * Gives the tenant weight save endpoints one shared flow. The POST body is parsed as a map, and
 * the subclass's save validates and stores its part and returns a description. That description is
 * then written to the operation log as an EDIT entry. Any exception from parsing, validating,
 * saving or logging turns the reply into code -1 with the exception's message, so an op-log entry
 * follows only a save that returned. positiveInt is the shared check the subclasses use for their
 * number fields.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * Saves a part of the tenant weight configuration from the JSON body and logs the edit: replies
 * code 0, or -1 with the reason when the body is invalid or saving fails.
 */
abstract class AbstractTenantConfigSaveHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(AbstractTenantConfigSaveHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> body = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
            // An absent or empty body becomes an empty map, so save meets missing keys and raises
            // its own "missing" error rather than a NullPointerException.
            String description = save(body == null ? Collections.emptyMap() : body);
            OpLogManager.getLogger().opLog(exchange, OpType.EDIT, LangRes.get("TenantConfigHandler_0", "租户资源配置"), description);
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            LOGGER.error("save tenant config error", e);
            response.setCode(-1);
            // The IllegalArgumentException texts from positiveInt and the subclasses reach the
            // client unchanged through this message.
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Saves the body's part of the configuration; returns the op-log description.
     */
    protected abstract String save(Map<String, Object> body);

    /**
     * The body's value of the key as a positive int; null when absent and nullable.
     */
    static Integer positiveInt(Map<String, Object> body, String key, boolean nullable) {
        Object value = body.get(key);
        // A blank string counts as absent, so " " behaves like a missing key, for nullable and
        // required fields alike.
        if (value == null || String.valueOf(value).trim().isEmpty()) {
            if (nullable) {
                return null;
            }
            throw new IllegalArgumentException("The parameter " + key + " is missing");
        }
        int number;
        try {
            // Parsing the string form accepts both JSON numbers and numeric strings: 5 and " 5 "
            // give 5, while 5.0, "1e3" or anything beyond the int range fail.
            number = Integer.parseInt(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("The parameter " + key + " must be a whole number: " + value);
        }
        // Zero and negatives are refused, so a value that gets stored is always at least 1.
        if (number <= 0) {
            throw new IllegalArgumentException("The parameter " + key + " must be above 0: " + value);
        }
        return number;
    }
}
