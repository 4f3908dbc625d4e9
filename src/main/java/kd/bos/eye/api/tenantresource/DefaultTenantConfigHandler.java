/*
 * Validates the required weight as a positive int, stores it as the default weight, and returns
 * "defaultWeight:<n>" for the operation log; a bad value gives a -1 reply.
 */
package kd.bos.eye.api.tenantresource;

import java.util.Map;

import kd.bos.resource.balancer.quota.TenantWeightManage;

/**
 * Sets the weight of the accounts that have no manual weight: body {weight}.
 */
public class DefaultTenantConfigHandler extends AbstractTenantConfigSaveHandler {

    @Override
    protected String save(Map<String, Object> body) {
        int weight = positiveInt(body, "weight", false);
        TenantWeightManage.saveDefaultWeight(weight);
        return "defaultWeight:" + weight;
    }
}
