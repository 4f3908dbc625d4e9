/*
 * Counts ERROR log lines per registered node. The request parameters are bound to a
 * LogQueryRequest through fastjson, and the level is forced to ERROR. That single request object
 * is then aimed at each node from EyeConfig's sorted list by overwriting appName and instanceId
 * before LogQueryUtils.count runs. The result follows the node order.
 */
package kd.bos.eye.api.appha.handler;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractApiHandler;

/**
 * The exceptions of each registered node (optional filter appName): the number of its ERROR log
 * lines in the window time ([start, end], yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC, as the log query
 * takes it), as [{appName, instanceId, ip, count}].
 */
public class ExceptionQueryHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception {
        LogQueryRequest request = new JSONObject(params).toJavaObject(LogQueryRequest.class);
        // The caller's appName is kept before the loop because setAppName overwrites it for each
        // node. Reading request.getAppName() inside the loop would filter by the previous node
        // instead.
        String appName = request.getAppName();
        request.setLevel("ERROR");
        List<Map<String, Object>> nodes = new ArrayList<>();
        for (EyeNodeInfo node : EyeConfig.getSortedNodeList()) {
            // A null or empty appName selects every node; any other value must equal the node's
            // app name exactly.
            if (appName != null && !appName.isEmpty() && !appName.equals(node.getAppName())) {
                continue;
            }
            request.setAppName(node.getAppName());
            request.setInstanceId(node.getInstanceId());
            Map<String, Object> item = new LinkedHashMap<>(4);
            item.put("appName", node.getAppName());
            item.put("instanceId", node.getInstanceId());
            item.put("ip", node.getIp());
            // Every other request field, such as the time window, stays as the caller sent it for
            // each node.
            item.put("count", LogQueryUtils.count(request));
            nodes.add(item);
        }
        return nodes;
    }
}
