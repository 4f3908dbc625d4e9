/*
 * Defines how a database-specific executor lists running statements and supplies two shared
 * helpers. sqlFilter drops empty statements and the monitor's own snapshot queries, and
 * parseTraceId pulls a trace id out of statement text. Implementations receive a ProcessExecParam
 * with the connection details, limit and filterTime, and return one ProcessInfoVo per statement.
 */
package kd.bos.eye.api.dbmonitor.service;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.eye.api.dbmonitor.entity.vo.ProcessExecParam;
import kd.bos.eye.api.dbmonitor.entity.vo.ProcessInfoVo;

/**
 * Lists the statements running on a monitored database.
 */
public interface ProcessListExecutor {

    /**
     * Constant fields in an interface are implicitly public static final. The pattern takes
     * letters, digits, "_" and "-" after "traceId=" or "traceId:" and optional spaces.
     */
    Pattern TRACE_ID = Pattern.compile("traceId[=:]\\s*([0-9A-Za-z_-]+)");

    List<ProcessInfoVo> querySQLSnapshot(ProcessExecParam param);

    /**
     * Whether a running statement is shown: not empty, and not the monitor's own snapshot query.
     */
    default boolean sqlFilter(String sql) {
        // A null or blank statement is never shown.
        if (sql == null || sql.trim().isEmpty()) {
            return false;
        }
        // Lower-cased first, so "V$SESSION" is filtered the same as "v$session". A user statement
        // that mentions one of these views is hidden too.
        String lower = sql.toLowerCase();
        return !lower.contains("v$session") && !lower.contains("pg_stat_activity") && !lower.contains("information_schema.processlist");
    }

    /**
     * The trace id the platform writes into the statement's comment ("traceId=..."), or "".
     */
    default String parseTraceId(String sql) {
        Matcher matcher = TRACE_ID.matcher(sql == null ? "" : sql);
        return matcher.find() ? matcher.group(1) : "";
    }
}
