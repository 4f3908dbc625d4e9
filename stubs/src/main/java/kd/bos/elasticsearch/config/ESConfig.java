package kd.bos.elasticsearch.config;

/**
 * Stand-in for the host's kd.bos.elasticsearch.config.ESConfig: where an Elasticsearch cluster is
 * and how to sign in to it.
 */
public class ESConfig {
    private final String hosts;
    private final String user;
    private final String password;
    private final String schema;
    private final String certPath;
    private final String certPassword;

    /**
     * @param hosts    "host:port" entries separated by commas
     * @param schema   http or https
     * @param certPath a JKS trust store for https, or null for the JVM's
     */
    public ESConfig(String hosts, String user, String password, String schema, String certPath, String certPassword) {
        this.hosts = hosts;
        this.user = user;
        this.password = password;
        this.schema = schema;
        this.certPath = certPath;
        this.certPassword = certPassword;
    }

    public String getHosts() {
        return hosts;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public String getSchema() {
        return schema;
    }

    public String getCertPath() {
        return certPath;
    }

    public String getCertPassword() {
        return certPassword;
    }
}
