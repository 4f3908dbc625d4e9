/*
 * Opens a JDBC connection to a monitored database. The driver class is loaded according to
 * MonitorDB.type, and the connection uses the stored account with its password decoded at that
 * moment. Classes that need connections implement this interface to inherit the default method.
 */
package kd.bos.eye.api.dbmonitor.commons;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import kd.bos.encrypt.Encrypters;

/**
 * Connects to a monitored database with its stored account.
 */
public interface JDBCConnectionHelper {

    default Connection getConnection(String url, MonitorDB db) throws SQLException, ClassNotFoundException {
        // The driver is chosen from type, not from the instance's jdbcDriver field. An unknown
        // type fails with ClassNotFoundException before any connection attempt.
        switch (db.getType()) {
            case "Oracle":
                Class.forName("oracle.jdbc.OracleDriver");
                break;
            case "MySQL":
                Class.forName("com.mysql.cj.jdbc.Driver");
                break;
            case "PostgreSQL":
                Class.forName("org.postgresql.Driver");
                break;
            default:
                throw new ClassNotFoundException("No driver for database type " + db.getType());
        }
        // psd stays encoded everywhere else and is decoded only for this call. The URL comes from
        // the caller and is not built from address.
        return DriverManager.getConnection(url, db.getAccount(), Encrypters.decode(db.getPsd()));
    }
}
