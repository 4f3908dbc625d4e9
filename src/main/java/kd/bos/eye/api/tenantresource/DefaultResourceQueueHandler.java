/*
 * Validates the required queueSize as a positive int, stores it as the default queue size, and
 * returns "defaultQueueSize:<n>" for the operation log.
 */
package kd.bos.eye.api.tenantresource;

import java.util.Map;

import kd.bos.resource.balancer.quota.TenantWeightManage;

/**
 * Sets the queue length each account may wait in on a resource queue: body {queueSize}.
 */
public class DefaultResourceQueueHandler extends AbstractTenantConfigSaveHandler {

    @Override
    protected String save(Map<String, Object> body) {
        int size = positiveInt(body, "queueSize", false);
        TenantWeightManage.saveDefaultQueueSize(size);
        return "defaultQueueSize:" + size;
    }
}
