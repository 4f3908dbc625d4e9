/*
 * Lists the statements running on a MySQL server, with the longest-running first. querySQLSnapshot
 * gets a connection from the inherited getConnection and binds the filter time and row limit from
 * the ProcessExecParam. Each process row whose statement passes sqlFilter becomes a ProcessInfoVo.
 * That VO holds a list of ActivityStat entries, each giving the source column, the key shown and
 * the value, in the same order the PostgreSQL executor uses. Connection and driver-loading
 * failures are logged and rethrown as KDException.
 */
package kd.bos.eye.api.dbmonitor.service.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dbmonitor.commons.JDBCConnectionHelper;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;
import kd.bos.eye.api.dbmonitor.service.ProcessListExecutor;
import kd.bos.eye.api.log.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The statements running on a MySQL server, from information_schema.PROCESSLIST.
 */
public class MySQLProcessListExecutor implements ProcessListExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(MySQLProcessListExecutor.class);

    /**
     * PROCESSLIST.time is in whole seconds, so it is multiplied by 1000 to compare against the
     * filter time in milliseconds. Idle ('Sleep') connections and this monitoring connection
     * itself are excluded, and LIMIT caps the rows after sorting by time.
     */
    private static final String SQL = "SELECT id, user, host, db, command, time, state, info FROM information_schema.PROCESSLIST "
            + "WHERE command <> 'Sleep' AND id <> CONNECTION_ID() AND time * 1000 >= ? ORDER BY time DESC LIMIT ?";

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam db) {
        List<ProcessInfoVo> ret = new ArrayList<>(16);
        // The URL is built as address, then a slash, then the system database name, so the address
        // must already include any port.
        String url = "jdbc:mysql://" + db.getAddress() + "/" + db.getSysDBName();
        try (Connection conn = getConnection(url, db);
             PreparedStatement preparedStatement = conn.prepareStatement(SQL)) {
            preparedStatement.setObject(1, db.getFilterTime());
            preparedStatement.setObject(2, db.getLimit());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    String sql = resultSet.getString("info");
                    // Only rows that sqlFilter accepts are reported, so the returned list can be
                    // shorter than the LIMIT.
                    if (sqlFilter(sql)) {
                        List<ProcessInfoVo.ActivityStat> result = new ArrayList<>();
                        result.add(new ProcessInfoVo.ActivityStat("id", "id", resultSet.getLong("id")));
                        result.add(new ProcessInfoVo.ActivityStat("dbType", "dbType", "MySQL"));
                        result.add(new ProcessInfoVo.ActivityStat("dbAddress", "dbAddress", db.getAddress()));
                        result.add(new ProcessInfoVo.ActivityStat("info", "sql", sql));
                        result.add(new ProcessInfoVo.ActivityStat("traceId", "traceId", parseTraceId(sql)));
                        result.add(new ProcessInfoVo.ActivityStat("db", "schema", resultSet.getString("db")));
                        result.add(new ProcessInfoVo.ActivityStat("host", "client", resultSet.getString("host")));
                        result.add(new ProcessInfoVo.ActivityStat("user", "user", resultSet.getString("user")));
                        result.add(new ProcessInfoVo.ActivityStat("state", "status", resultSet.getString("state")));
                        // The serial entry is added empty so that every entry keeps the same set
                        // of keys as the other executors.
                        result.add(new ProcessInfoVo.ActivityStat("serial", "serial", ""));
                        // This converts seconds to milliseconds, so a process at time 3 reports
                        // useTime 3000.
                        result.add(new ProcessInfoVo.ActivityStat("time", "useTime", resultSet.getLong("time") * 1000));
                        ProcessInfoVo vo = new ProcessInfoVo();
                        vo.setResult(result);
                        ret.add(vo);
                    }
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("MySQL query SQL snapshot error: ", e);
            // Any error message containing "denied" is reduced to "Access denied". Other messages
            // are passed through unchanged.
            throw new KDException(e.getMessage().contains("denied") ? "Access denied" : e.getMessage());
        }
        return ret;
    }
}
