/*
 * Lists active Oracle sessions whose current statement's cached elapsed time is at least a given
 * number of milliseconds. It joins v$session, v$sql and v$sqlstats over a thin-driver connection
 * and maps each kept row to a ProcessInfoVo made of labelled ActivityStat entries. Rows pass
 * through sqlFilter, which is not defined in this class, and failures surface as KDException with
 * a short message.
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
import kd.bos.util.StringUtils;

public class OracleProcessListExecutor implements ProcessListExecutor, JDBCConnectionHelper {

    private static final Log log = LogFactory.getLog(OracleProcessListExecutor.class);

    @Override
    public List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam db) {
        List<ProcessInfoVo> ret = new ArrayList<>(16);
        String database = StringUtils.isEmpty(db.getSysDBName()) ? "orcl" : db.getSysDBName();
        String url = "jdbc:oracle:thin:@" + db.getAddress() + "/" + database;
        try (Connection conn = getConnection(url, db);
             PreparedStatement preparedStatement = conn.prepareStatement(buildSql(db))) {
            // The binding order matches the two placeholders in buildSql: first the minimum
            // elapsed time in ms, then the row cap.
            preparedStatement.setObject(1, db.getFilterTime());
            preparedStatement.setObject(2, db.getLimit());
            try (ResultSet resultSet = preparedStatement.executeQuery()) {
                while (resultSet.next()) {
                    String sql = resultSet.getString("sql_text");
                    // Filtering happens after ROWNUM has already capped the rows, so fewer than
                    // the limit may be returned even when more sessions qualify.
                    if (sqlFilter(sql)) {
                        ret.add(convertValue(resultSet, db));
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Oracle query SQL snapshot error: ", e);
            if (e.getMessage().contains("denied")) {
                throw new KDException("Access denied");
            } else if (e.getMessage().contains("ORA-00942")) {
                throw new KDException("No Permission");
            }
            throw new KDException(e.getMessage());
        } catch (Exception e) {
            log.error("Oracle query SQL snapshot error: ", e);
            throw new KDException(e.getMessage());
        }
        return ret;
    }

    private String buildSql(ProcessExecParam db) {
        // v$sqlstats.elapsed_time is in microseconds and is cumulative over all executions of the
        // statement, so dividing by 1000 gives ms for both the filter and the time column. ROWNUM
        // is applied in the outer query after ORDER BY, so the limit keeps the lowest sids. One
        // session can appear more than once when v$sql holds several child cursors for its sql_id.
        return "SELECT * FROM (SELECT s.sid, s.serial#, s.username, s.event, s.status, s.osuser, s.machine, s.program, q.sql_text, q.parsing_schema_name, st.elapsed_time/1000 AS time " +
                "FROM v$session s " +
                "JOIN v$sql q ON s.sql_id = q.sql_id " +
                "JOIN v$sqlstats st ON q.sql_id = st.sql_id " +
                "WHERE s.status = 'ACTIVE' " +
                "AND st.elapsed_time/1000 >= ? " +
                "ORDER BY s.sid) WHERE ROWNUM <= ?";
    }

    private ProcessInfoVo convertValue(ResultSet resultSet, ProcessExecParam db) throws SQLException {
        List<ProcessInfoVo.ActivityStat> result = new ArrayList<>();
        ProcessInfoVo vo = new ProcessInfoVo();
        result.add(new ProcessInfoVo.ActivityStat("sid", "id", resultSet.getInt("sid")));
        result.add(new ProcessInfoVo.ActivityStat("dbType", "dbType", "Oracle"));
        result.add(new ProcessInfoVo.ActivityStat("dbAddress", "dbAddress", db.getAddress()));
        result.add(new ProcessInfoVo.ActivityStat("sql_text", "sql", resultSet.getString("sql_text")));
        result.add(new ProcessInfoVo.ActivityStat("traceId", "traceId", parseTraceId(resultSet.getString("sql_text"))));
        result.add(new ProcessInfoVo.ActivityStat("parsing_schema_name", "schema", resultSet.getString("parsing_schema_name")));
        result.add(new ProcessInfoVo.ActivityStat("machine", "client", resultSet.getString("machine")));
        result.add(new ProcessInfoVo.ActivityStat("usename", "user", resultSet.getString("username")));
        result.add(new ProcessInfoVo.ActivityStat("event", "status", resultSet.getString("event")));
        result.add(new ProcessInfoVo.ActivityStat("serial#", "serial", resultSet.getString("serial#")));
        // getInt drops the fractional part of the millisecond division, so 1500.7 ms is reported
        // as 1500.
        result.add(new ProcessInfoVo.ActivityStat("time", "useTime", resultSet.getInt("time")));
        vo.setResult(result);
        return vo;
    }
}
