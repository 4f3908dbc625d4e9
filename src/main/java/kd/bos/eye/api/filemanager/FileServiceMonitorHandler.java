/*
 * Serves two things built from the fileserver system property. A path ending in /downloadScript
 * gets a shell script with one curl probe line per server. Any other path probes each server in
 * turn and answers the per-server states as JSON with code 0. Both paths read the list afresh
 * through servers(), so a changed property applies on the next request. Probes run one after
 * another on the request thread, each waiting up to 3 s to connect and 5 s to read.
 */
package kd.bos.eye.api.filemanager;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * 监控：文件服务状态监控: the file servers the platform uses (setting fileserver, URLs separated by
 * ","), each probed with a GET: url, up, status and cost (ms), or the error met. The sub-path
 * downloadScript gives a shell script that probes the same servers from a host.
 */
public class FileServiceMonitorHandler extends AbstractHttpHandler {

    private static String[] servers() {
        String servers = System.getProperty("fileserver", "").trim();
        return servers.isEmpty() ? new String[0] : servers.split("\\s*,\\s*");
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/downloadScript")) {
            StringBuilder script = new StringBuilder("#!/bin/sh\n# Probes the file servers of cluster ")
                    .append(System.getProperty("clusterName")).append('\n');
            for (String server : servers()) {
                // Single quotes are removed because the URL is written inside single-quoted shell
                // text. The -w format prints the URL, the HTTP code and the total time on one line
                // per server.
                script.append("curl -s -o /dev/null -w '").append(server.replace("'", "")).append(" %{http_code} %{time_total}s\\n' '")
                        .append(server.replace("'", "")).append("'\n");
            }
            byte[] body = script.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=fileserver-check.sh");
            // The body is built in full first, so its exact length can be sent as the
            // Content-Length.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
            return;
        }
        List<Map<String, Object>> states = new ArrayList<>();
        for (String server : servers()) {
            Map<String, Object> state = new HashMap<>(8);
            state.put("url", server);
            long start = System.currentTimeMillis();
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
                connection.setConnectTimeout(3000);
                connection.setReadTimeout(5000);
                int status = connection.getResponseCode();
                connection.disconnect();
                // Any answered status below 500, redirects and 4xx included, counts as up. Only a
                // 5xx status or an I/O failure marks the server down.
                state.put("up", status < 500);
                state.put("status", status);
            } catch (IOException e) {
                state.put("up", false);
                state.put("error", e.getMessage());
            }
            // Cost is set on both paths, so a failed probe still shows how long it waited, e.g.
            // about 3000 ms for a connect timeout.
            state.put("cost", System.currentTimeMillis() - start);
            states.add(state);
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(states);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
