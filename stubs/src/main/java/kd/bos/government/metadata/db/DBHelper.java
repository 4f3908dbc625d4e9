package kd.bos.government.metadata.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.db.DBType;

/**
 * Stand-in for the host's kd.bos.government.metadata.db.DBHelper: the monitor's storage database,
 * as configured by the settings monitor.db.type (a DBType name), monitor.db.ip, monitor.db.port,
 * monitor.db.name, monitor.db.user, monitor.db.password and monitor.db.schema.
 */
public class DBHelper {

    public static boolean dbIsConfigured() {
        return getDbConfig() != null;
    }

    /**
     * The configured storage database, or null when none is configured.
     */
    public static DBConfig getDbConfig() {
        String ip = System.getProperty("monitor.db.ip");
        if (ip == null || ip.isEmpty()) {
            return null;
        }
        return new DBConfig(DBType.valueOf(System.getProperty("monitor.db.type", "PostgreSQL")).getValue(), ip,
                Integer.parseInt(System.getProperty("monitor.db.port")), System.getProperty("monitor.db.name"),
                System.getProperty("monitor.db.user"), System.getProperty("monitor.db.password", ""),
                System.getProperty("monitor.db.schema"));
    }

    public static Connection getDBConnection(DBConfig config) throws SQLException {
        return DriverManager.getConnection(config.getJdbcUrl(), config.getUserName(), config.getPlainPassword());
    }

    public static Connection getAndTestDBConnection(DBConfig config) throws SQLException {
        Connection connection = getDBConnection(config);
        if (!connection.isValid(5)) {
            connection.close();
            throw new SQLException("Connection to " + config.getIp() + ":" + config.getPort() + " is not valid");
        }
        return connection;
    }

    /**
     * The configuration is read afresh on every call, so there is nothing cached to clear.
     */
    public static void clearCache() {
    }
}
