package kd.bos.eye.api.log;

import java.util.Date;
import java.util.Map;

/**
 * Counts log lines.
 */
public interface LogQuery {

    /**
     * The number of lines logged in [start, end] that match the condition; its keys are filters of
     * LogQueryRequest: slowQueryType, ip and className (the slow logger's class means slow lines).
     */
    int countLogQuery(Date start, Date end, Map<String, String> condition);
}
