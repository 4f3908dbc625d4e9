package kd.bos.dc.api.model;

/**
 * Stand-in for the host's kd.bos.dc.api.model.Account: a data centre (account) of a tenant.
 */
public class Account {
    private final String tenantId;
    private final String accountId;
    private final String accountNumber;
    private final String accountName;

    public Account(String tenantId, String accountId, String accountNumber, String accountName) {
        this.tenantId = tenantId;
        this.accountId = accountId;
        this.accountNumber = accountNumber;
        this.accountName = accountName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }
}
