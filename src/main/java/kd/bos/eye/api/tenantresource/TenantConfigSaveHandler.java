/*
 * Requires a non-null, non-empty accountId and takes weight as optional, passing null to
 * saveManualWeight when it is absent or blank. The op-log text names the account and either the
 * weight or "default".
 */
package kd.bos.eye.api.tenantresource;

import java.util.Map;

import kd.bos.resource.balancer.quota.TenantWeightManage;

/**
 * Sets an account's manual weight: body {accountId, weight}; without a weight the account has the
 * default weight again.
 */
public class TenantConfigSaveHandler extends AbstractTenantConfigSaveHandler {

    @Override
    protected String save(Map<String, Object> body) {
        Object accountId = body.get("accountId");
        if (accountId == null || String.valueOf(accountId).isEmpty()) {
            throw new IllegalArgumentException("The parameter accountId is missing");
        }
        Integer weight = positiveInt(body, "weight", true);
        TenantWeightManage.saveManualWeight(String.valueOf(accountId), weight);
        return "accountId:" + accountId + ", weight:" + (weight == null ? "default" : weight);
    }
}
