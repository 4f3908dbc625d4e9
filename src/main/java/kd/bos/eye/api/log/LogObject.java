/*
 * A plain holder for one log line. Every field is a String, so values such as line and the times
 * are passed on as text, and any field not set stays null.
 */
package kd.bos.eye.api.log;

/**
 * One log line as the query by trace id gives it: the read columns (tags under their short name),
 * the document id as logid, and time and timestamp in local time (yyyy-MM-dd HH:mm:ss.SSS).
 */
public class LogObject {
    /**
     * The name is all lower case, so the bean property of getLogid and setLogid is logid, not
     * logId, and JSON written from the getters uses that key.
     */
    private String logid;
    /**
     * timestamp and time are both kept as text; nothing here parses or compares them.
     */
    private String timestamp;
    private String time;
    private String level;
    private String appName;
    private String ip;
    private String instanceId;
    /**
     * className, methodName and line together name the call site that wrote the line.
     */
    private String className;
    private String methodName;
    /**
     * The line number is kept as text, like every other field.
     */
    private String line;
    private String message;
    private String stacktrace;
    private String traceId;
    /**
     * tenantId, accountId and userName are tags of the line, held here under their short names.
     */
    private String tenantId;
    private String accountId;
    private String userName;

    /**
     * The getters and setters only copy the field; no trimming, default or null check happens
     * here.
     */
    public String getLogid() {
        return logid;
    }

    public void setLogid(String logid) {
        this.logid = logid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getLine() {
        return line;
    }

    public void setLine(String line) {
        this.line = line;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getStacktrace() {
        return stacktrace;
    }

    public void setStacktrace(String stacktrace) {
        this.stacktrace = stacktrace;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
