package kd.bos.monitor.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.monitor.home.NodeInfo;

/**
 * Stand-in for the host's kd.bos.monitor.service.MonitorServerService: the nodes of the cluster
 * registry, each at the address its host reaches it on (the mapped host address when the node
 * publishes one, else its own).
 */
public class MonitorServerService {

    public static ArrayList<NodeInfo> getAllNodes() {
        ArrayList<NodeInfo> nodes = new ArrayList<>();
        for (String json : ClusterInstances.getAllOriginNodesString().values()) {
            JSONObject node = JSON.parseObject(json);
            NodeInfo info = new NodeInfo();
            info.setHostIp(node.getString("hostIp") != null ? node.getString("hostIp") : node.getString("ip"));
            info.setHostMonitorPort(node.getString("hostMonitorPort") != null ? node.getString("hostMonitorPort") : node.getString("monitorPort"));
            nodes.add(info);
        }
        return nodes;
    }
}
