/*
 * Lists the accounts of the tenant given by the required tenantId parameter. Each account becomes
 * a map with its id, name, number and tenant.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

/**
 * The accounts of a tenant (parameter tenantId).
 */
public class AccountInfoHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) {
        List<Map<String, String>> accounts = new ArrayList<>();
        // required rejects a missing or empty tenantId with KDException, which handle0 reports as
        // code -1.
        for (Account account : AccountUtils.getAllAccounts(required(params, "tenantId"))) {
            // A LinkedHashMap keeps the keys in insertion order when the map is serialised.
            Map<String, String> entry = new LinkedHashMap<>();
            entry.put("accountId", account.getAccountId());
            entry.put("accountName", account.getAccountName());
            entry.put("accountNumber", account.getAccountNumber());
            entry.put("tenantId", account.getTenantId());
            accounts.add(entry);
        }
        return accounts;
    }
}
