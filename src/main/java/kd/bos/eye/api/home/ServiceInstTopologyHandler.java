/*
 * Groups the registry's service instances under every appId they list, so an instance appears once
 * for each appId it serves. The TreeMap keeps the appIds sorted in the reply.
 */
package kd.bos.eye.api.home;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;

/**
 * The microservice instances of the registry by the appId they serve (optional filter appId):
 * {appId: [{appName, appIds, hostIp, port, instanceId}]}.
 */
public class ServiceInstTopologyHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        String wanted = param(params, "appId");
        Map<String, List<ServiceInfo>> topology = new TreeMap<>();
        for (ServiceInfo service : ServiceInfoFactory.get().getServiceList()) {
            // A null appIds array is read as empty, so that instance is left out of the reply.
            for (String appId : service.getAppIds() == null ? new String[0] : service.getAppIds()) {
                // Without the appId parameter every group is kept. With it, only that group is
                // kept, and an unknown appId gives an empty map.
                if (wanted == null || wanted.equals(appId)) {
                    topology.computeIfAbsent(appId, k -> new ArrayList<>()).add(service);
                }
            }
        }
        return topology;
    }
}
