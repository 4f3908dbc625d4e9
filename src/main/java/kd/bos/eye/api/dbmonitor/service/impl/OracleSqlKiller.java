/*
 * Ends an Oracle session with ALTER SYSTEM KILL SESSION, identified by sid and serial#, over a
 * thin-driver connection whose URL is built the same way as in the process-list query. Both
 * identifiers must be digits only, because they are concatenated into the statement text instead
 * of being bound.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.KillSqlParam;
import kd.bos.eye.api.dbmonitor.service.SqlKiller;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class OracleSqlKiller implements SqlKiller, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(OracleSqlKiller.class);

    @Override
    public void kill(KillSqlParam db) {
        String database = StringUtils.isEmpty(db.getSysDBName()) ? "orcl" : db.getSysDBName();
        String url = "jdbc:oracle:thin:@" + db.getAddress() + "/" + database;

        try (Connection conn = getConnection(url, db);
             Statement stmt = conn.createStatement()) {

            // String.valueOf turns a null into "null", which then fails the digit check.
            String sid = String.valueOf(db.getSid()).trim();
            String serial = String.valueOf(db.getSerial_()).trim();
            if (!isNumber(sid) || !isNumber(serial)) {
                // The catch below handles only SQLException and ClassNotFoundException, so this
                // KDException propagates unchanged, and try-with-resources still closes the
                // connection.
                throw new KDException("kill query failed cause by: invalid session id or serial");
            }
            // For sid 123 and serial 4567 this builds ALTER SYSTEM KILL SESSION '123, 4567'.
            String sql = "ALTER SYSTEM KILL SESSION '" + sid + ", " + serial + "'";

            stmt.execute(sql);

        } catch (SQLException | ClassNotFoundException e) {
            log.error("Oracle kill query error: ", e);
            throw new KDException("kill query failed cause by: " + e.getMessage());
        }
    }

    private static boolean isNumber(String value) {
        return value != null && value.matches("\\d+");
    }
}
