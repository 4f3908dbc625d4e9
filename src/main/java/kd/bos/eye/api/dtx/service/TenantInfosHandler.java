/*
 * Lists the ids of every tenant in the current environment. No parameter is read.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dc.utils.AccountUtils;
import kd.bos.tenant.TenantInfo;

/**
 * The tenants of this environment.
 */
public class TenantInfosHandler extends DtxHandler {

    @Override
    protected Object report(HttpExchange exchange, Map<String, String> params) {
        // The report needs no account, so unlike most reports it never enters an account context.
        return AccountUtils.getAllTenantsByCurrentEnv().stream().map(TenantInfo::getId).collect(Collectors.toList());
    }
}
