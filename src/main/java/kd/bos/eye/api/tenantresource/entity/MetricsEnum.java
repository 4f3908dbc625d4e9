/*
 * TenantMetricsHandler builds one chart per constant, in declaration order, pairing each with the
 * matching getter of TenantMetrics.
 */
package kd.bos.eye.api.tenantresource.entity;

/**
 * The three numbers a tenant sample holds for a resource queue: label is the key suffix of its
 * chart, des the title suffix.
 */
public enum MetricsEnum {
    ACTIVE("active", "Active"),
    WAITING("waiting", "Waiting"),
    REJECTED("rejected", "Rejected");

    private final String label;
    private final String des;

    MetricsEnum(String label, String des) {
        this.label = label;
        this.des = des;
    }

    public String getLabel() {
        return label;
    }

    public String getDes() {
        return des;
    }
}
