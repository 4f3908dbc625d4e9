/*
 * A plain bean of one rule's columns, with every value, the id too, held as text.
 * LogRuleConfigDbHelper fills it from a row, one setter per column, and writes it back the same
 * way. LogRuleParamVo extends it with the request fields.
 */
package kd.bos.eye.api.log.ruleconfig;

/**
 * A log rule, as t_monitor_log_rule keeps it: the level (logLevel) that the loggers named
 * loggerName (a class or package) log at, in the nodes of an app and for a tenant and account
 * (empty means all); enableStatus "enable" or "disable"; executeStatus how far the nodes have
 * applied it; the user and time (yyyy-MM-dd HH:mm:ss) of its last change.
 */
public class LogRuleVo {
    /**
     * The fid key: the update and delete in LogRuleConfigDbHelper find the row by it, and nothing
     * here creates one.
     */
    private String id;
    private String ruleName;
    private String appName;
    private String tenantId;
    private String accountId;
    private String loggerName;
    private String logLevel;
    private String enableStatus;
    /**
     * Read back as stored; the list query can filter on several of its values at once.
     */
    private String executeStatus;
    private String updateUser;
    /**
     * Set from fupdatetime when a rule is read. A save stores the current time instead, so a value
     * set here is never written.
     */
    private String updateTime;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getLoggerName() {
        return loggerName;
    }

    public void setLoggerName(String loggerName) {
        this.loggerName = loggerName;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getEnableStatus() {
        return enableStatus;
    }

    public void setEnableStatus(String enableStatus) {
        this.enableStatus = enableStatus;
    }

    public String getExecuteStatus() {
        return executeStatus;
    }

    public void setExecuteStatus(String executeStatus) {
        this.executeStatus = executeStatus;
    }

    public String getUpdateUser() {
        return updateUser;
    }

    public void setUpdateUser(String updateUser) {
        this.updateUser = updateUser;
    }

    public String getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(String updateTime) {
        this.updateTime = updateTime;
    }
}
