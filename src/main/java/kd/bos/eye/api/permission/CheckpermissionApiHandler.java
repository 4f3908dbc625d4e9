/*
 * Answers a permission query by parsing the request parameters, asking EyeAuther whether the
 * caller may use the API path in apiUri, and writing that answer as the data of a success
 * response.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.util.JSONUtils;

/**
 * 权限验证: whether the logged-in user may call the API given in parameter apiUri.
 */
public class CheckpermissionApiHandler extends AbstractHttpHandler {

    public static final CheckpermissionApiHandler instance = new CheckpermissionApiHandler();

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        // The code is always 0, so a refused permission shows only in data and clients must read
        // data, not the code.
        response.setData(EyeAuther.checkPermission(exchange, params.get("apiUri")));
        writeJson(JSONUtils.toString(response), exchange);
    }
}
