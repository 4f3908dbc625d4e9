package kd.bos.mq.rabbit.stickysession;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.framework.instance.ClusterInstances;

/**
 * Stand-in for the host's kd.bos.mq.rabbit.stickysession.RabbitConsumerManager: the hosts that
 * consume a queue, i.e. the nodes of the cluster registry that register MQ consumers (every such
 * node consumes every queue of the cluster).
 */
public class RabbitConsumerManager {

    public static List<String> getQueueHostList(String queue) {
        List<String> hosts = new ArrayList<>();
        for (String json : ClusterInstances.getAllOriginNodesString().values()) {
            JSONObject node = JSON.parseObject(json);
            if (node.getBooleanValue("mqConsumerRegister")) {
                hosts.add(node.getString("hostIp") != null ? node.getString("hostIp") : node.getString("ip"));
            }
        }
        return hosts;
    }
}
