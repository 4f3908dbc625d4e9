package kd.bos.tenant;

/**
 * Stand-in for the host's kd.bos.tenant.TenantInfo: a tenant of this environment.
 */
public class TenantInfo {
    private final String id;

    public TenantInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
