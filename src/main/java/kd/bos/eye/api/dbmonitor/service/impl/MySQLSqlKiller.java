/*
 * Ends a MySQL connection by its process id. The KILL statement is sent over a connection opened
 * from the KillSqlParam's address and system database name.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Ends a MySQL connection and its statement (KILL).
 */
public class MySQLSqlKiller implements SqlKiller, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(MySQLSqlKiller.class);

    @Override
    public void kill(KillSqlParam db) {
        String url = "jdbc:mysql://" + db.getAddress() + "/" + db.getSysDBName();
        try (Connection conn = getConnection(url, db);
             PreparedStatement stmt = conn.prepareStatement("KILL ?")) {
            // The pid must be a decimal number. Otherwise Long.parseLong throws
            // NumberFormatException, which the catch below does not handle and so is not wrapped
            // in KDException.
            stmt.setLong(1, Long.parseLong(db.getPid()));
            stmt.execute();
        } catch (SQLException | ClassNotFoundException e) {
            log.error("MySQL kill query error: ", e);
            // SQL and driver errors, including a missing permission or an unknown id, surface as
            // KDException with the driver's message.
            throw new KDException("kill query failed cause by: " + e.getMessage());
        }
    }
}
