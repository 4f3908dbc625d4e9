/*
 * Ends a PostgreSQL backend by pid through pg_terminate_backend. The call's boolean result, not
 * just the absence of an exception, decides success.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Ends a PostgreSQL backend and its statement (pg_terminate_backend). Without the right to
 * signal it the error names pg_signal_backend.
 */
public class PostgreSQLSqlKiller implements SqlKiller, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(PostgreSQLSqlKiller.class);

    @Override
    public void kill(KillSqlParam db) {
        String url = "jdbc:postgresql://" + db.getAddress() + "/" + db.getSysDBName();
        try (Connection conn = getConnection(url, db);
             PreparedStatement stmt = conn.prepareStatement("SELECT pg_terminate_backend(?)")) {
            // The pid must fit in an int. A non-numeric value throws NumberFormatException, which
            // the catch below does not handle.
            stmt.setInt(1, Integer.parseInt(db.getPid()));
            try (ResultSet rs = stmt.executeQuery()) {
                // pg_terminate_backend returns false when no backend has that pid or it could not
                // be signalled, and this case is turned into an error. KDException is unchecked
                // here, so the SQLException catch below does not rewrap it.
                if (!rs.next() || !rs.getBoolean(1)) {
                    throw new KDException("kill query failed cause by: no backend " + db.getPid());
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("PostgreSQL kill query error: ", e);
            throw new KDException("kill query failed cause by: " + e.getMessage());
        }
    }
}
