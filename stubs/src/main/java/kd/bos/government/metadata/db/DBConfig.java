package kd.bos.government.metadata.db;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;

/**
 * Stand-in for the host's kd.bos.government.metadata.db.DBConfig: where the monitor's storage
 * database is. The password may be kept encoded (Encrypters).
 */
public class DBConfig {
    private Integer dbType;
    private String ip;
    private int port;
    private String dbName;
    private String userName;
    private String password;
    private String schema;

    public DBConfig(Integer dbType, String ip, int port, String dbName, String userName, String password, String schema) {
        this.dbType = dbType;
        this.ip = ip;
        this.port = port;
        this.dbName = dbName;
        this.userName = userName;
        this.password = password;
        this.schema = schema;
    }

    /**
     * The JDBC URL for this database; PostgreSQL takes untyped string parameters so that text
     * binds to numeric and time columns as MariaDB allows.
     */
    String getJdbcUrl() {
        switch (DBType.valueOf(dbType)) {
            case PostgreSQL:
                return "jdbc:postgresql://" + ip + ":" + port + "/" + dbName + "?stringtype=unspecified"
                        + (schema == null || schema.isEmpty() ? "" : "&currentSchema=" + schema);
            case MySQL:
                return "jdbc:mysql://" + ip + ":" + port + "/" + dbName;
            case ClickHouse:
                return "jdbc:clickhouse://" + ip + ":" + port + "/" + dbName;
            default:
                throw new IllegalArgumentException("Unsupported storage database type " + DBType.valueOf(dbType));
        }
    }

    String getPlainPassword() {
        return Encrypters.decode(password);
    }

    public Integer getDbType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getDbName() {
        return dbName;
    }

    public String getUserName() {
        return userName;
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
}
