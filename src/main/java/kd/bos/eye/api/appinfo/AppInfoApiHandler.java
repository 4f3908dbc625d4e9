/*
 * Writes the node list as a JSON ApiResponse with code 0 and msg "success". It builds this
 * envelope itself and writes it through writeJson, since it extends AbstractHttpHandler and has no
 * reply method. The order of the nodes is the one EyeConfig.getSortedNodeList returns.
 */
package kd.bos.eye.api.appinfo;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The home page's node list: every eye node of the cluster, by app name and start time.
 */
public class AppInfoApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(EyeConfig.getSortedNodeList());
        writeJson(JSONUtils.toString(response), exchange);
    }
}
