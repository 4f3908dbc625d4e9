package kd.bos.db;

import java.sql.ResultSet;

/**
 * Stand-in for the host's kd.bos.db.ResultSetHandler: reads a query's rows into a result.
 */
public interface ResultSetHandler<T> {
    T handle(ResultSet rs) throws Exception;
}
