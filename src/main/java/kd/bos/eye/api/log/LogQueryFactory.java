package kd.bos.eye.api.log;

/**
 * Gives the LogQuery that counts lines in the configured log store. Counting goes through the log
 * queries (LogQueryUtils), which join the build with the log jobs; until then a count is refused.
 */
public class LogQueryFactory {

    public static LogQuery getLogQuery() {
        return (start, end, condition) -> {
            throw new UnsupportedOperationException("Counting log lines needs the log queries, which are not in this build");
        };
    }
}
