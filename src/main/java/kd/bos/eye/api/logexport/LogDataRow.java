/*
 * Holds one exported log record. It keeps both a display time string and the original Timestamp,
 * the log fields as public strings, and a reference to the exporter that produced it. The fields
 * are public and can be assigned directly, but only level and source have setters.
 */
package kd.bos.eye.api.logexport;

import java.sql.Timestamp;

import kd.bos.eye.api.logexport.logdatasource.ILogExporter;

public class LogDataRow {

    public String time;
    /**
     * Raw timestamp kept next to the formatted time string, so callers can still compare or sort
     * by the real instant.
     */
    public Timestamp oriTime;
    public String codePosition;
    public String level;
    public String message;
    public String appId;
    public String formId;
    public String formName;
    public String opKey;
    public String opMethod;
    public String cost;
    public String traceId;
    public String userId;
    public String userName;
    public String tenantId;
    public String accountId;
    public String instanceId;
    public String ip;
    /**
     * Marked transient, so Java serialization of a row leaves out the exporter that produced it.
     */
    private transient ILogExporter source;

    public void setSource(ILogExporter source) {
        this.source = source;
    }

    public ILogExporter getSource() {
        return source;
    }

    public String getTime() {
        return time;
    }

    public String getCodePosition() {
        return codePosition;
    }

    public String getMessage() {
        return message;
    }

    public String getAppId() {
        return appId;
    }

    public String getFormId() {
        return formId;
    }

    public String getFormName() {
        return formName;
    }

    public String getOpKey() {
        return opKey;
    }

    public String getOpMethod() {
        return opMethod;
    }

    public String getCost() {
        return cost;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public String getIp() {
        return ip;
    }

    public Timestamp getOriTime() {
        return oriTime;
    }

    public String getLevel() {
        return level;
    }

    /**
     * The only field setter, so the level can be replaced after a row is built.
     */
    public void setLevel(String level) {
        this.level = level;
    }
}
