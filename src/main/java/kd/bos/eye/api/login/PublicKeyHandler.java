/*
 * Answers a request for a public key. It reads keyName from the request parameters, asks
 * MonitorLoginUtils for the key under that name and wraps it in an ApiResponse. The code tells the
 * outcome: 0 with the key as data, 1 when keyName is empty, and -1 when anything throws.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 获取公钥，用于加密: gives the RSA public key of a key name (parameter keyName: the user name, or
 * "DBConfig"), with which the browser encrypts the password it sends. Needs no login.
 */
public class PublicKeyHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(PublicKeyHandler.class);

    public static final PublicKeyHandler instance = new PublicKeyHandler();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // Overridden to call handle0 directly instead of the inherited handle.
        handle0(exchange);
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
            String keyName = params.get("keyName");
            // A missing or empty keyName is not an error: it gives code 1 and no data.
            if (StringUtils.isEmpty(keyName)) {
                response.setCode(1);
                response.setMsg("keyName is empty");
            } else {
                response.setCode(0);
                response.setMsg("success");
                response.setData(MonitorLoginUtils.getPublicKey(keyName));
            }
        } catch (Exception e) {
            // Any failure, including one while the parameters are parsed, is logged and reported
            // as code -1 with the exception's message.
            log.error("getPublicKey error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        // Reached on every path, so the client always gets a JSON body.
        writeJson(JSONUtils.toString(response), exchange);
    }
}
