/*
 * Serves two read-only endpoints that show how tenants map onto instances through sticky-session
 * consistent hashing. The URL suffix after "/stickysess/" picks RPC (by appId) or MQ (by queue).
 * Each path reuses the existing hashing bucket if the manager has one. Otherwise it gathers host
 * lists, from the service registry for RPC or by reflection on the RabbitMQ consumer manager for
 * MQ, and has the manager create the bucket. Every current-environment tenant is then hashed to
 * its hosts, and the result is written as JSON.
 */
package kd.bos.eye.api.stickysession;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.ServiceInfoFactory;
import kd.bos.mservice.monitor.ServiceInfo;
import kd.bos.stickysession.ConsistentHashingBucketWrapper;
import kd.bos.stickysession.StickySessionConsistentHashingManager;
import kd.bos.tenant.TenantInfo;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class StickySessionHandler extends AbstractHttpHandler{
    private static final Log LOGGER = LogFactory.getLog(StickySessionHandler.class);
    /**
     * Marker located in the request path; the rest of the path after it is the endpoint name.
     */
    private static final String PLACEHOLDER = "/stickysess/";

    /**
     * .../stickysess/rpc?appId=xxx
     * .../stickysess/mq?queue=xxx
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        // For "/eye/stickysess/rpc", pos is 4 and 4+12 is 16, so endPoint is "rpc".
        int pos = exchange.getRequestURI().getPath().indexOf(PLACEHOLDER);
        String endPoint = exchange.getRequestURI().getPath().substring(pos + PLACEHOLDER.length());
        try {
            // Any endpoint other than "rpc" or "mq" falls through with code 0 and no data.
            if(endPoint.equals("rpc")) {
                //获取appId下所有的tenantId和hash到该租户的实例
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
                String appId = params.get("appId");
                if(StringUtils.isEmpty(appId)){
                    response.setMsg("param appId must not null.");
                    response.setCode(-1);
                }else {
                    Map<String, String> tenantId2hostMap = getAppIdConsistentHashingInstances(appId);
                    response.setData(tenantId2hostMap);
                }
            }else if(endPoint.equals("mq")) {
                //获取队列下所有的tenantId和hash到该租户的实例
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getQuery());
                String queue = params.get("queue");
                if(StringUtils.isEmpty(queue)){
                    response.setMsg("param queue must not null.");
                    response.setCode(-1);
                }else {
                    Map<String, String> tenantId2hostMap = getQueueConsistentHashingInstances(queue);
                    response.setData(tenantId2hostMap);
                }
            }
        }catch (Exception e){
            LOGGER.error("StickysessionHandler:",e);
            response.setCode(-1);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 获取appId下的实例信息
     */
    private Map<String, String> getAppIdConsistentHashingInstances(String appId){
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        // A bucket already registered for the appId is used as is, without rebuilding from the
        // current service list.
        ConsistentHashingBucketWrapper<String> hashingBucket = StickySessionConsistentHashingManager.getRpcHashingBucket(appId);
        if( hashingBucket == null) {
            //根据appId收集该服务所有实例的ip
            List<ServiceInfo> serviceList = ServiceInfoFactory.get().getServiceList();
            List<String> hostList = new ArrayList<>(10);
            for (ServiceInfo tempServiceInfo : serviceList) {
                // Only services whose appId array contains this exact appId contribute their host
                // IP; null or empty arrays are skipped.
                if (tempServiceInfo.getAppIds() != null
                        && tempServiceInfo.getAppIds().length > 0
                        && Arrays.asList(tempServiceInfo.getAppIds()).contains(appId)) {
                    hostList.add(tempServiceInfo.getHostIp());
                }
            }
            //获取或创建该appId的哈希桶
            hashingBucket = StickySessionConsistentHashingManager.getOrCreateRpcHashingBucket(appId, hostList);
        }
        //格式：{tenantId:"hostIp,hostIp"}
        Map<String,String> tenantId2hostMap = new HashMap<>(tenantInfoList.size());
        // With no nodes in the bucket, an empty map is returned rather than mapping each tenant to
        // an empty string.
        if(hashingBucket.getNodeList().size() == 0) {
            return tenantId2hostMap;
        }
        for (TenantInfo tempTenantInfo : tenantInfoList) {
           String tempTenantId = tempTenantInfo.getId();
           // Each tenant's bucket list is joined with commas, e.g. hosts hostA and hostB become
           // "hostA,hostB".
           List<String> tempHostList =  hashingBucket.getBucketList(tempTenantId);
            tenantId2hostMap.put(tempTenantId,String.join(",",tempHostList));
        }
        return tenantId2hostMap;
    }

    /**
     * 获取队列下的实例信息
     */
    private Map<String, String> getQueueConsistentHashingInstances(String queue){
        List<TenantInfo> tenantInfoList = AccountUtils.getAllTenantsByCurrentEnv();
        Map<String,String> tenantId2hostMap = new HashMap<>(tenantInfoList.size());
        ConsistentHashingBucketWrapper<String> hashingBucket = StickySessionConsistentHashingManager.getMqHashingBucket(queue);
        if( hashingBucket == null) {
            //通过反射从RabbitConsumerManager获取队列的实例列表
            try {
                // The MQ class is loaded by name through the system class loader and invoked
                // statically. Any lookup or invoke failure is logged and rethrown, so handle0
                // reports code -1.
                Class<?> rabbitConsumerManagerClass = ClassLoader.getSystemClassLoader().loadClass("kd.bos.mq.rabbit.stickysession.RabbitConsumerManager");
                Method getQueueHostListMethod = rabbitConsumerManagerClass.getDeclaredMethod("getQueueHostList", String.class);
                List<String> hostList = (List<String>) getQueueHostListMethod.invoke(null,queue);
                // No consumers for the queue means no bucket is created and an empty map is
                // returned.
                if(CollectionUtils.isEmpty(hostList)){
                    return tenantId2hostMap;
                }
                //获取或创建该队列的哈希桶
                hashingBucket = StickySessionConsistentHashingManager.getOrCreateMqHashingBucket(queue, hostList);
                if(hashingBucket.getNodeList().size() == 0) {
                    return tenantId2hostMap;
                }
            } catch (Exception e) {
                LOGGER.error("getQueueConsistentHashingInstances error",e);
                throw new IllegalStateException(e);
            }
        }
        // Past this point the bucket is either the existing one or a freshly created one with
        // nodes.
        if(hashingBucket!=null) {
            for (TenantInfo tempTenantInfo : tenantInfoList) {
                String tempTenantId = tempTenantInfo.getId();
                List<String> tempHostList = hashingBucket.getBucketList(tempTenantId);
                tenantId2hostMap.put(tempTenantId, String.join(",", tempHostList));
            }
        }
        return tenantId2hostMap;
    }

}
