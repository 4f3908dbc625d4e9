package kd.bos.db.datasource;

import kd.bos.db.DBType;

/**
 * Stand-in for the host's kd.bos.db.datasource.DBConfig: where a business database instance is.
 */
public class DBConfig {
    private DBType dbType;
    private String ip;
    private int port;
    private String instance;
    private String schema;

    public static DBConfig of(DBType dbType, String ip, int port, String instance, String schema, Boolean isCluster, String clusterUrl) {
        DBConfig config = new DBConfig();
        config.dbType = dbType;
        config.ip = ip;
        config.port = port;
        config.instance = instance;
        config.schema = schema;
        return config;
    }

    public DBType getDBType() {
        return dbType;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getInstance() {
        return instance;
    }

    public String getSchema() {
        return schema;
    }
}
