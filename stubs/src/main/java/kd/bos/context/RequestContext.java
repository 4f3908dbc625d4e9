package kd.bos.context;

/**
 * Stand-in for the host's kd.bos.context.RequestContext: the context of the request that the
 * current thread serves.
 */
public class RequestContext {
    private static final ThreadLocal<RequestContext> current = new ThreadLocal<>();

    private String traceId;
    private String accountId;
    private String clientUrl;
    private String tenantId;
    private String userName;
    private String queryString;

    /**
     * A new context for the current thread, replacing any earlier one.
     */
    public static RequestContext create() {
        RequestContext context = new RequestContext();
        current.set(context);
        return context;
    }

    /**
     * The current thread's context, created on first use.
     */
    public static RequestContext get() {
        RequestContext context = current.get();
        return context != null ? context : create();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /**
     * The URL the client called.
     */
    public String getClientUrl() {
        return clientUrl;
    }

    public void setClientUrl(String clientUrl) {
        this.clientUrl = clientUrl;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * The query string of the request, e.g. "f=form&ac=save".
     */
    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }
}
