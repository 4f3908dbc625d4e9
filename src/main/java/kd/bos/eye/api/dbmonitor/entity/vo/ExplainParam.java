/*
 * Extends MonitorDB, so one object carries both the connection details and the statement and
 * schema to explain.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import kd.bos.eye.api.dbmonitor.commons.MonitorDB;

/**
 * A statement to explain, in a schema of the database.
 */
public class ExplainParam extends MonitorDB {
    private String sql;
    private String schema;

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getSchema() {
        return schema;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }
}
