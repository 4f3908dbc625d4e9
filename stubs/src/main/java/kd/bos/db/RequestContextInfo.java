package kd.bos.db;

import kd.bos.context.RequestContext;

/**
 * Stand-in for the host's kd.bos.db.RequestContextInfo: a tenant and account that the current
 * thread's request context takes on until closed.
 */
public class RequestContextInfo {
    private final String tenantId;
    private final String accountId;

    public RequestContextInfo(String tenantId, String accountId) {
        this.tenantId = tenantId;
        this.accountId = accountId;
    }

    public AutoCloseable setupThreadRequestContext() {
        RequestContext context = RequestContext.get();
        String oldTenant = context.getTenantId();
        String oldAccount = context.getAccountId();
        context.setTenantId(tenantId);
        context.setAccountId(accountId);
        return () -> {
            context.setTenantId(oldTenant);
            context.setAccountId(oldAccount);
        };
    }
}
