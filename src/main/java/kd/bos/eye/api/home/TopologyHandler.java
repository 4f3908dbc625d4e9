/*
 * Builds the home page's topology from the node list that EyeConfig already sorts: the cluster
 * name, plus the nodes grouped by app name.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.config.EyeConfig;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.instance.Instance;

/**
 * The topology of the cluster for the home page: its name and its apps, each with its registered
 * nodes (sorted by app name, then start time).
 */
public class TopologyHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("clusterName", Instance.getClusterName());
        // groupingBy into a LinkedHashMap keeps the groups in first-seen order, so sorted nodes
        // a1, a2, b1 give {a: [a1, a2], b: [b1]}, and each list keeps its start-time order.
        data.put("apps", EyeConfig.getSortedNodeList().stream()
                .collect(Collectors.groupingBy(node -> node.getAppName(), LinkedHashMap::new, Collectors.toList())));
        return data;
    }
}
