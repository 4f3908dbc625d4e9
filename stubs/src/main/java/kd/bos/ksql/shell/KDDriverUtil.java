package kd.bos.ksql.shell;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Stand-in for the host's KSQL driver entry kd.bos.ksql.shell.KDDriverUtil: connects a KSQL URL
 * (see DatabaseAdaptationFactorys) through the database's own JDBC driver.
 */
public class KDDriverUtil {

    public static Connection connect(String url, Properties properties) throws SQLException {
        return DriverManager.getConnection(jdbcUrl(url), properties.getProperty("user"), properties.getProperty("password"));
    }

    /**
     * The database's own JDBC URL for a KSQL URL.
     */
    public static String jdbcUrl(String url) {
        String[] parts = url.split(":");
        String driver = parts[2];
        String schema = parts[4].substring("schema=".length());
        String jdbcUrl = "jdbc:" + driver + "://" + url.substring(url.indexOf("://") + 3);
        if ("postgresql".equals(driver) && !schema.isEmpty()) {
            jdbcUrl += "?currentSchema=" + schema;
        }
        return jdbcUrl;
    }
}
