/*
 * Answers the accounts of the current environment as JSON, one row of four string fields per
 * account in the order TenantWeightManage returns them, wrapped in a code-0 ApiResponse.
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
 * The accounts (tenants) of this environment: accountId, accountName, accountNumber, tenantId.
 */
public class AccountsListHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, String>> accounts = TenantWeightManage.getAllAccountsOfCurrentEnv().stream().map(account -> {
            // A LinkedHashMap keeps the keys in insertion order, so every row serializes with the
            // same field order.
            Map<String, String> row = new LinkedHashMap<>();
            row.put("accountId", account.getAccountId());
            row.put("accountName", account.getAccountName());
            row.put("accountNumber", account.getAccountNumber());
            row.put("tenantId", account.getTenantId());
            return row;
        }).collect(Collectors.toList());
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        // No message is set here, and an exception from TenantWeightManage propagates out of
        // handle0 without a reply being written in this method.
        apiResponse.setCode(0);
        apiResponse.setData(accounts);
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }
}
