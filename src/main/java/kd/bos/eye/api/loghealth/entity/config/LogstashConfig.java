/*
 * A plain mutable holder for where to reach the Logstash monitoring API and which user to call it
 * as; nothing is validated when a field is set.
 */
package kd.bos.eye.api.loghealth.entity.config;

/**
 * The Logstash that moves the logs from Kafka to Elasticsearch: the address of its monitoring API
 * and the user to call it as.
 */
public class LogstashConfig {
    /**
     * LogstashHealthHelper strips trailing slashes before appending the API path, so the value
     * works with or without them.
     */
    private String url;
    /**
     * When empty, requests carry no credentials and the password is ignored.
     */
    private String user;
    private String password;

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
}
