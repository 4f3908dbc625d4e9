/*
 * Lists the non-idle backends of a PostgreSQL server, with the longest-running first. It follows
 * the same steps as the MySQL executor: connect, bind filter time and limit, keep the rows
 * sqlFilter accepts, and map each row to a ProcessInfoVo of ActivityStat entries. Here the elapsed
 * time is computed by the server from query_start instead of being read from a column. The status
 * shows the wait event when there is one. Errors are logged and rethrown as KDException, with any
 * message containing "denied" shortened to "Access denied".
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
 * The statements running on a PostgreSQL server, from pg_stat_activity.
 */
public class PostgreSQLProcessListExecutor implements ProcessListExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(PostgreSQLProcessListExecutor.class);

    /**
     * The elapsed time is computed in milliseconds inside the query, as now() minus query_start.
     * Rows without a query_start are dropped because they have no elapsed time, and this
     * monitoring backend is dropped through pg_backend_pid(). Both the filter and the ORDER BY use
     * that millisecond value.
     */
    private static final String SQL = "SELECT pid, usename, datname, client_addr, state, wait_event, query, "
            + "EXTRACT(EPOCH FROM (now() - query_start)) * 1000 AS time FROM pg_stat_activity "
            + "WHERE state <> 'idle' AND pid <> pg_backend_pid() AND query_start IS NOT NULL "
            + "AND EXTRACT(EPOCH FROM (now() - query_start)) * 1000 >= ? ORDER BY time DESC LIMIT ?";

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam db) {
        List<ProcessInfoVo> ret = new ArrayList<>(16);
        String url = "jdbc:postgresql://" + db.getAddress() + "/" + db.getSysDBName();
        try (Connection conn = getConnection(url, db);
             PreparedStatement preparedStatement = conn.prepareStatement(SQL)) {
            preparedStatement.setObject(1, db.getFilterTime());
            preparedStatement.setObject(2, db.getLimit());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    String sql = resultSet.getString("query");
                    if (sqlFilter(sql)) {
                        String waitEvent = resultSet.getString("wait_event");
                        List<ProcessInfoVo.ActivityStat> result = new ArrayList<>();
                        // pid is read as an int, which matches the Integer.parseInt the PostgreSQL
                        // killer applies to the id it is given back.
                        result.add(new ProcessInfoVo.ActivityStat("pid", "id", resultSet.getInt("pid")));
                        result.add(new ProcessInfoVo.ActivityStat("dbType", "dbType", "PostgreSQL"));
                        result.add(new ProcessInfoVo.ActivityStat("dbAddress", "dbAddress", db.getAddress()));
                        result.add(new ProcessInfoVo.ActivityStat("query", "sql", sql));
                        result.add(new ProcessInfoVo.ActivityStat("traceId", "traceId", parseTraceId(sql)));
                        result.add(new ProcessInfoVo.ActivityStat("datname", "schema", resultSet.getString("datname")));
                        result.add(new ProcessInfoVo.ActivityStat("client_addr", "client", resultSet.getString("client_addr")));
                        result.add(new ProcessInfoVo.ActivityStat("usename", "user", resultSet.getString("usename")));
                        // A waiting backend reports its wait_event, and any other backend reports
                        // its state. For example, wait_event null with state 'active' gives
                        // 'active'.
                        result.add(new ProcessInfoVo.ActivityStat("wait_event", "status", waitEvent != null ? waitEvent : resultSet.getString("state")));
                        result.add(new ProcessInfoVo.ActivityStat("serial", "serial", ""));
                        // time is already in milliseconds, so unlike the MySQL executor there is
                        // no multiplication by 1000.
                        result.add(new ProcessInfoVo.ActivityStat("time", "useTime", resultSet.getLong("time")));
                        ProcessInfoVo vo = new ProcessInfoVo();
                        vo.setResult(result);
                        ret.add(vo);
                    }
                }
            }
        } catch (SQLException | ClassNotFoundException e) {
            log.error("PostgreSQL query SQL snapshot error: ", e);
            throw new KDException(e.getMessage().contains("denied") ? "Access denied" : e.getMessage());
        }
        return ret;
    }
}
