/*
 * Builds the LogQuery as a lambda that maps a Date range and a condition map onto a
 * LogQueryRequest and counts the lines through LogQueryUtils.
 */
package kd.bos.eye.api.log;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.TimeZone;

/**
 * Gives the LogQuery that counts lines in the configured log store.
 */
public class LogQueryFactory {
    private static final String SLOW_LOGGER_CLASSNAME = "kd.bos.slowlog.SlowLogger";

    public static LogQuery getLogQuery() {
        return (start, end, condition) -> {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe; UTC
            // matches the time form that LogQueryRequest expects.
            SimpleDateFormat utc = new SimpleDateFormat(LogQueryUtils.FORMAT_PARRERN);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            LogQueryRequest request = new LogQueryRequest();
            request.setTime(Arrays.asList(utc.format(start), utc.format(end)));
            request.setClassName(condition.get("className"));
            // Slow mode is on only when className equals the slow logger's class; a key missing
            // from the condition leaves that filter null.
            request.setSlowQuery(SLOW_LOGGER_CLASSNAME.equals(condition.get("className")));
            request.setSlowQueryType(condition.get("slowQueryType"));
            request.setIp(condition.get("ip"));
            try {
                return LogQueryUtils.count(request);
            } catch (Exception e) {
                // Any failure becomes an unchecked KDException that keeps the cause.
                throw new KDException("Counting log lines failed: " + e.getMessage(), e);
            }
        };
    }
}
