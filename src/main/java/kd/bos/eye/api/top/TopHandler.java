/*
 * The request path picks the mode: a path ending in /topCommandToCluster gathers every node, and
 * any other path runs top here. top() starts the command, reads its merged output to the end and
 * waits for it to exit, failing on timeout or a non-zero exit. topOfCluster asks each node in
 * ThreadDumpUtil's sorted order and records each outcome in its own entry, so one failing node
 * does not stop the rest.
 */
package kd.bos.eye.api.top;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.HttpClients;
import kd.bos.eye.util.ThreadDumpUtil;
import kd.bos.util.JSONUtils;

/**
 * The output of "top" (one batch-mode round): on topCommand that of this node; on
 * topCommandToCluster that of every node of the cluster, each asked over its topCommand.
 */
public class TopHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            response.setData(exchange.getRequestURI().getPath().endsWith("/topCommandToCluster") ? topOfCluster() : top());
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private static String top() throws IOException, InterruptedException {
        // -b gives plain text instead of the interactive screen and -n 1 stops after one round;
        // merging stderr into stdout leaves one stream to drain, so an unread error pipe cannot
        // stall the process.
        Process process = new ProcessBuilder("top", "-b", "-n", "1").redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of stream; the output is drained before
            // waiting so a full pipe cannot block the process.
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
        // On timeout the process is killed and the request fails rather than hanging.
        if (!process.waitFor(10, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new IOException("top did not end");
        }
        String text = new String(output.toByteArray(), StandardCharsets.UTF_8);
        if (process.exitValue() != 0) {
            throw new IOException("top failed: " + text);
        }
        return text;
    }

    private static List<Map<String, Object>> topOfCluster() {
        Map<String, String> header = new HashMap<>(1);
        header.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (NodeInfo nodeInfo : ThreadDumpUtil.getSortedNodeInfos()) {
            Map<String, Object> node = new LinkedHashMap<>();
            node.put("appName", nodeInfo.getAppName());
            node.put("instanceId", nodeInfo.getInstanceId());
            node.put("ip", nodeInfo.getIp());
            try {
                // Each node's data is kept as a string, the text of its own top; a failed node's
                // entry has code -1 and no data key.
                JSONObject reply = JSON.parseObject(HttpClients.get(nodeInfo.getMonitorUrl(false) + "/monitor/goldeye/topCommand", header, 5000, 20000));
                node.put("code", reply.getIntValue("code"));
                node.put("msg", reply.getString("msg"));
                node.put("data", reply.getString("data"));
            } catch (Exception e) {
                node.put("code", -1);
                node.put("msg", e.getMessage());
            }
            nodes.add(node);
        }
        return nodes;
    }
}
