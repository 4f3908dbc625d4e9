package kd.bos.government.metadata;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.slowlog.SlowLogger;

/**
 * Stand-in for the statement the host's MetadataFactory hands out: prepared statements on the
 * configured storage database (DBHelper). A failure is thrown as an IllegalStateException; a
 * slow statement is logged to SlowLogger.
 */
public class MetadataStatement {

    public List<Result> executeQuery(DBRequest request) {
        try (Connection connection = connect()) {
            return query(connection, request.getQueryRequest());
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public int executeInsert(DBRequest request) {
        return update(request.getInsertRequest());
    }

    public int executeUpdate(DBRequest request) {
        return update(request.getUpdateRequest());
    }

    public int executeDelete(DBRequest request) {
        return update(request.getDeleteRequest());
    }

    /**
     * Upsert: runs the update when the query finds rows, else the insert; true when a row changed.
     */
    public boolean execute(DBRequest request) {
        try (Connection connection = connect()) {
            boolean exists = !query(connection, request.getQueryRequest()).isEmpty();
            return update(connection, exists ? request.getUpdateRequest() : request.getInsertRequest()) > 0;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private int update(DBRequest.SqlRequest sqlRequest) {
        try (Connection connection = connect()) {
            return update(connection, sqlRequest);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static Connection connect() throws SQLException {
        if (!DBHelper.dbIsConfigured()) {
            throw new SQLException("The monitor storage database is not configured");
        }
        return DBHelper.getDBConnection(DBHelper.getDbConfig());
    }

    private static List<Result> query(Connection connection, DBRequest.SqlRequest sqlRequest) throws SQLException {
        List<Result> results = new ArrayList<>();
        long start = System.currentTimeMillis();
        try (PreparedStatement ps = prepare(connection, sqlRequest); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData meta = rs.getMetaData();
            while (rs.next()) {
                Result row = new Result();
                for (int i = 1; i <= meta.getColumnCount(); i++) {
                    row.put(meta.getColumnLabel(i), rs.getObject(i));
                }
                results.add(row);
            }
        } finally {
            SlowLogger.log("JDBC", System.currentTimeMillis() - start);
        }
        return results;
    }

    private static int update(Connection connection, DBRequest.SqlRequest sqlRequest) throws SQLException {
        long start = System.currentTimeMillis();
        try (PreparedStatement ps = prepare(connection, sqlRequest)) {
            return ps.executeUpdate();
        } finally {
            SlowLogger.log("JDBC", System.currentTimeMillis() - start);
        }
    }

    private static PreparedStatement prepare(Connection connection, DBRequest.SqlRequest sqlRequest) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sqlRequest.getSql());
        List<?> params = sqlRequest.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, toSqlValue(params.get(i)));
            }
        }
        return ps;
    }

    private static Object toSqlValue(Object value) {
        if (value instanceof LocalDateTime) {
            return Timestamp.valueOf((LocalDateTime) value);
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return value;
    }
}
