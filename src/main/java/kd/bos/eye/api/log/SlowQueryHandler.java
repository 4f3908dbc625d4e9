/*
 * Reuses the log query of LogQueryHandler and only overrides prepare, which marks the request as a
 * slow query.
 */
package kd.bos.eye.api.log;

/**
 * The database slow-query log: a log query over the slow logger's lines, filtered by type (e.g.
 * SlowLogger-JDBC) and by a least cost.
 */
public class SlowQueryHandler extends LogQueryHandler {

    @Override
    protected void prepare(LogQueryRequest request) {
        request.setSlowQuery(true);
    }
}
