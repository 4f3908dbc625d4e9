package kd.bos.monitor.servletadapter;

/**
 * Stand-in for the host's kd.bos.monitor.servletadapter.ServletExchangeImpl, the exchange the
 * host's servlet adapter builds. Not created here; the type exists for the program's checks.
 */
public class ServletExchangeImpl {
    private String tenantCode;
    private String clientFullContextPath;

    public String getTenantCode() {
        return tenantCode;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }
}
