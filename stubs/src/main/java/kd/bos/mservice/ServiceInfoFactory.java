package kd.bos.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.framework.instance.ClusterInstances;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * Stand-in for the host's kd.bos.mservice.ServiceInfoFactory: the microservice instances of the
 * cluster, one per node of the cluster registry (ClusterInstances).
 */
public class ServiceInfoFactory {
    private static final ServiceInfoFactory INSTANCE = new ServiceInfoFactory();

    public static ServiceInfoFactory get() {
        return INSTANCE;
    }

    public List<ServiceInfo> getServiceList() {
        List<ServiceInfo> services = new ArrayList<>();
        for (String json : ClusterInstances.getAllOriginNodesString().values()) {
            JSONObject node = JSON.parseObject(json);
            ServiceInfo service = new ServiceInfo();
            service.setAppName(node.getString("appName"));
            service.setAppIds(node.getJSONArray("appIds") == null ? new String[0] : node.getJSONArray("appIds").toArray(new String[0]));
            service.setHostIp(node.getString("hostIp") != null ? node.getString("hostIp") : node.getString("ip"));
            service.setPort(node.getString("mservicePort"));
            service.setInstanceId(node.getString("instanceId"));
            services.add(service);
        }
        return services;
    }

    /**
     * The instance id of the registered node at this ip, or null when none is.
     */
    public String getInstanceIdByIp(String ip) {
        for (String json : ClusterInstances.getAllOriginNodesString().values()) {
            JSONObject node = JSON.parseObject(json);
            if (ip.equals(node.getString("ip"))) {
                return node.getString("instanceId");
            }
        }
        return null;
    }
}
