/*
 * Reads a bundled JSON file on each request and wraps its parsed array in an ApiResponse; nothing
 * is cached, so the file is read and parsed every time.
 */
package kd.bos.eye.api.unifiedmetrics.handler;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * The chart types a unified metric can be drawn as, each with the metric types it suits
 * (classpath unifiedmetrics/graph-dictionary.json).
 */
public class GraphDictionaryHandler extends AbstractHttpHandler {
    private static final String DICTIONARY = "unifiedmetrics/graph-dictionary.json";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // The class loader resolves names without a leading slash, which is why DICTIONARY starts
        // with the directory name.
        try (InputStream in = GraphDictionaryHandler.class.getClassLoader().getResourceAsStream(DICTIONARY)) {
            // A missing file is reported as code -1, not as a 404.
            if (in == null) {
                response.setCode(-1);
                response.setMsg("No " + DICTIONARY);
            } else {
                // The file must hold a JSON array; a parse error is not caught here and leaves
                // handle0.
                response.setData(JSON.parseArray(IOUtils.toString(in, StandardCharsets.UTF_8)));
                response.setCode(0);
                response.setMsg("success");
            }
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
