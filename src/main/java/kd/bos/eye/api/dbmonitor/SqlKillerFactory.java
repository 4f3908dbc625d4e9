/*
 * Maps a database type name to a SqlKiller, reached through a lazily created singleton factory.
 * Each create call returns a new killer instance.
 */
package kd.bos.eye.api.dbmonitor;

import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.dbmonitor.service.impl.MySQLSqlKiller;
import kd.bos.eye.api.dbmonitor.service.impl.OracleSqlKiller;
import kd.bos.eye.api.dbmonitor.service.impl.PostgreSQLSqlKiller;

public class SqlKillerFactory {

    public static SqlKillerFactory getInstance() {
        return Hold.sqlKillerFactory;
    }

    /**
     * The holder class is initialized by the JVM on the first getInstance call, which creates the
     * single factory exactly once without explicit locking.
     */
    private static class Hold {
        private static final SqlKillerFactory sqlKillerFactory = new SqlKillerFactory();
    }

    public SqlKiller create(String dbType) {
        // The names match case-sensitively, so "mysql" throws IllegalArgumentException. A null
        // dbType throws NullPointerException, as a switch on a String does.
        switch (dbType) {
            case "Oracle":
                return new OracleSqlKiller();
            case "MySQL":
                return new MySQLSqlKiller();
            case "PostgreSQL":
                return new PostgreSQLSqlKiller();
            default:
                throw new IllegalArgumentException("Unsupported database type: " + dbType);
        }
    }
}
