/*
 * Builds the tenant weight page's data from TenantWeightManage reads: the default weight, the
 * manual weights keyed by account id, the account list and the default queue size. Each account
 * row shows its effective weight and whether that weight was set by hand.
 */
package kd.bos.eye.api.tenantresource;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.resource.balancer.quota.TenantWeightManage;
import kd.bos.util.JSONUtils;

/**
 * The tenant weight configuration: {defaultWeight, defaultQueueSize, accounts:[{accountId,
 * accountName, weight, manual}]}, where an account without a manual weight has the default one.
 */
public class TenantConfigHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // Read once before the loop, so every row and the top-level defaultWeight use the same
        // value.
        int defaultWeight = TenantWeightManage.getDefaultWeight();
        Map<String, Integer> manual = TenantWeightManage.getManualWeights();
        List<Map<String, Object>> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv().stream().map(account -> {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("accountId", account.getAccountId());
            row.put("accountName", account.getAccountName());
            // With a default of 10 and manual weights {A:3}, account A shows 3 and account B shows
            // 10.
            row.put("weight", manual.getOrDefault(account.getAccountId(), defaultWeight));
            // True only when the map holds the id, so a manual weight equal to the default still
            // shows as manual.
            row.put("manual", manual.containsKey(account.getAccountId()));
            return row;
        }).collect(Collectors.toList());
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("defaultWeight", defaultWeight);
        config.put("defaultQueueSize", TenantWeightManage.getDefaultQueueSize());
        config.put("accounts", accounts);
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        apiResponse.setCode(0);
        apiResponse.setData(config);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }
}
