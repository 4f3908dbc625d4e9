/*
 * Holds the fields of an explain request body as plain strings with no checks. Any field is null
 * when the body leaves it out.
 */
package kd.bos.eye.api.dbmonitor.entity.req;

/**
 * The body of an explain request.
 */
public class ExplainReq {
    /**
     * The statement text exactly as sent; nothing here trims or validates it.
     */
    private String sql;
    private String dbType;
    private String address;
    private String schema;
    private String user;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(String dbType) {
        this.dbType = dbType;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
}
