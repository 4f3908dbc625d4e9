package kd.bos.mservice;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import kd.bos.framework.instance.ClusterInstances;

/**
 * Stand-in for the host's kd.bos.mservice.ServiceInfoFactory: the service instances of the
 * cluster, as the node registry (ClusterInstances) lists them.
 */
public class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    /**
     * The instance id of the registered node at this ip, or null when none is.
     */
    public String getInstanceIdByIp(String ip) {
        for (Map.Entry<String, String> node : ClusterInstances.getAllOriginNodesString().entrySet()) {
            JSONObject info = JSONObject.parseObject(node.getValue());
            if (ip.equals(info.getString("ip"))) {
                return info.getString("instanceId");
            }
        }
        return null;
    }
}
