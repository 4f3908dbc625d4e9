/*
 * A bean that the handlers fill from the posted JSON, and that LogQueryHandler and LogQueryFactory
 * change before the store is read. Fields absent from the body keep Java's defaults: null for the
 * strings and the list, 0 for the numbers and false for slowQuery.
 */
package kd.bos.eye.api.log;

import java.util.List;

import kd.bos.eye.util.ApiRequest;

/**
 * The body of a log query, a slow query or a log export: the filters of the lines to read and the
 * page of them.
 */
public class LogQueryRequest extends ApiRequest {
    /**
     * The fields from appName to formName are line filters; each stays null unless the body or a
     * caller sets it.
     */
    private String appName;
    private String className;
    private String ip;
    private String instanceId;
    private String methodName;
    private String level;
    private String appId;
    private String userName;
    private String tenantId;
    private String opKey;
    private String opMethod;
    /**
     * userID is a field of its own, apart from userName, and both may be set in one request.
     */
    private String userID;
    private String accountId;
    private String traceId;
    private String formId;
    private String formName;
    /**
     * Text searched in the message and stack trace; "a||b" finds either.
     */
    private String keyword;
    /**
     * Slow query only: the slow logger's type, e.g. SlowLogger-JDBC.
     */
    private String slowQueryType;
    /**
     * Number of the data source to read; empty or AllDataSourceQuery reads all.
     */
    private String datasource;
    /**
     * from and size give the page within the matching lines; both are 0 when the body leaves them
     * out.
     */
    private int from;
    private int size;
    /**
     * Slow query only: the least cost (exclusive) of a line.
     */
    private long cost;
    /**
     * LogQueryHandler.prepare always sets this to false, and LogQueryFactory sets it true only for
     * the slow logger's class, so on those paths the client's value is not used.
     */
    private boolean slowQuery;
    /**
     * [start, end] in the UTC form yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    private List<String> time;
    /**
     * Export only: the kind of export task, listed back by querytask.
     */
    private int type;

    /**
     * The accessors only copy the field; none of them checks or normalises a value.
     */
    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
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

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public void setOpMethod(String opMethod) {
        this.opMethod = opMethod;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getFormName() {
        return formName;
    }

    public void setFormName(String formName) {
        this.formName = formName;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        // LogQueryHandler calls this to replace the Base64 text with the decoded keyword, so after
        // that the field holds plain text.
        this.keyword = keyword;
    }

    public String getSlowQueryType() {
        return slowQueryType;
    }

    public void setSlowQueryType(String slowQueryType) {
        this.slowQueryType = slowQueryType;
    }

    public String getDatasource() {
        return datasource;
    }

    public void setDatasource(String datasource) {
        this.datasource = datasource;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /**
     * 0 when the body gives no cost.
     */
    public long getCost() {
        return cost;
    }

    public void setCost(long cost) {
        this.cost = cost;
    }

    /**
     * A boolean getter named isSlowQuery gives the bean property slowQuery.
     */
    public boolean isSlowQuery() {
        return slowQuery;
    }

    public void setSlowQuery(boolean slowQuery) {
        this.slowQuery = slowQuery;
    }

    /**
     * The list is returned as it is held, not copied, so a change a caller makes to it shows in
     * the request.
     */
    public List<String> getTime() {
        return time;
    }

    /**
     * LogQueryFactory passes a two-element list of the range's start and end, both formatted in
     * UTC.
     */
    public void setTime(List<String> time) {
        this.time = time;
    }

    /**
     * 0 when the body gives no type.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
