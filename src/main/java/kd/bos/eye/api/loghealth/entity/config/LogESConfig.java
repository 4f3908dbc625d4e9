/*
 * A plain mutable holder for the connection settings of the logs' Elasticsearch. Nothing is
 * checked when a field is set, so any field may be null or blank, and readers must check the
 * values themselves, for example with LogHealthUtils.checkConfigValue.
 */
package kd.bos.eye.api.loghealth.entity.config;

/**
 * The Elasticsearch that holds the logs: url is a comma-separated list of addresses, each with or
 * without its scheme.
 */
public class LogESConfig {
    /**
     * Kept exactly as given: nothing here splits the list on commas or adds a missing scheme, so
     * whoever connects must do both.
     */
    private String url;
    private String user;
    private String password;
    private String schema;
    /**
     * The certificate path and its password are stored independently, and no rule here ties one to
     * the other.
     */
    private String certPath;
    private String certPassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public void setCertPath(String certPath) {
        this.certPath = certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }

    public void setCertPassword(String certPassword) {
        this.certPassword = certPassword;
    }
}
