/*
 * A plain bean that the request body binds to, with field names matching the JSON properties.
 */
package kd.bos.eye.api.config.vo;

/**
 * The body of /eye/config/dbConfig: the storage database (requestType 2 saves it; password encrypted with the "DBConfig" key).
 */
public class DbConfigInfo {
    /**
     * A primitive, so an absent requestType binds as 0.
     */
    private int requestType;
    /**
     * Boxed, so an absent dbType stays null and can be told apart from a value that was sent.
     */
    private Integer dbType;
    private String ip;
    /**
     * Held as text, not as a number.
     */
    private String port;
    private String dbName;
    private String userName;
    private String password;
    private String schema;
    /**
     * Carried in the body next to the password; this class only holds it.
     */
    private String encryptKey;

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public Integer getDbType() {
        return dbType;
    }

    public void setDbType(Integer dbType) {
        this.dbType = dbType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getDbName() {
        return dbName;
    }

    public void setDbName(String dbName) {
        this.dbName = dbName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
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

    public String getEncryptKey() {
        return encryptKey;
    }

    public void setEncryptKey(String encryptKey) {
        this.encryptKey = encryptKey;
    }
}
