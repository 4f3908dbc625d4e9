/*
 * Reads log rows for the export from a ClickHouse table in pages of 10000. The query is translated
 * from an Elasticsearch-style JSON query, with LIMIT and OFFSET placeholders appended. The
 * constructor decodes the password, opens a connection and prepares the statement once. Each
 * nextBatch call binds the page size and the current offset, maps every result row to a LogDataRow
 * tagged with this exporter as its source, and then moves the offset on. close releases the
 * statement and the connection, and tolerates either being null.
 */
package kd.bos.eye.api.logexport.logdatasource;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.LogQuerier.EsQueryToCKSqlConverter;
import kd.bos.eye.api.logexport.LogDataRow;
import kd.bos.eye.api.logexport.LogExportConst;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;

import org.apache.log4j.Logger;

public class CKExporter implements ILogExporter {
    private static final Logger log = Logger.getLogger(CKExporter.class);
    private Connection conn;
    private PreparedStatement stmt;
    /**
     * Offset of the next page; starts at 0 and grows by 10000 after each query whose results were
     * read.
     */
    private long offset = 0;

    public CKExporter(String host, int port, String database, String username, String password, String tableName,
                      String queryJson, boolean isMock) throws Exception {
        // 解密密码
        password = Encrypters.decode(password);
        CHConfig config = new CHConfig(host, port, database, username, password, tableName);
        DBConfig dbConfig = new DBConfig(
                DBType.ClickHouse.getValue(),
                config.host,
                config.port,
                config.database,
                config.username,
                config.password,
                null
        );

        StringBuilder sqlWithoutLimit = EsQueryToCKSqlConverter.convertToClickhouseSQLWithoutLimit(queryJson, config.tableName);
        // The two placeholders are bound on every page in nextBatch, first the page size and then
        // the offset.
        sqlWithoutLimit.append(" LIMIT ? OFFSET ?");
        // In mock mode no connection or statement is created, so both stay null.
        if (!isMock) {
            this.conn = DBHelper.getDBConnection(dbConfig);
            try {
                this.stmt = this.conn.prepareStatement(sqlWithoutLimit.toString());
            } catch (SQLException | RuntimeException e) {
                // No exporter is returned to close the opened connection, so it is closed here.
                close();
                // The connection opened above would otherwise be left open, because the caller
                // never receives this exporter.
                throw e;
            }
        }
    }

    /**
     * Takes an existing connection and statement as they are; close() later closes both.
     */
    public CKExporter(Connection conn, PreparedStatement stmt) {
        this.conn = conn;
        this.stmt = stmt;
    }

    /**
     * 查询CK下一批数据，每批最大1W条，转换为统一日志格式
     */
    @Override
    public List<LogDataRow> nextBatch() throws Exception {
        List<LogDataRow> batch = new ArrayList<>(10000);
        stmt.setInt(1, 10000);
        stmt.setLong(2, offset);
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                LogDataRow row = buildLogDataRow(rs);
                batch.add(row);
            }
            // Grows by the page size, not by rows read, and only after the result set was read, so
            // a failed query leaves it unchanged. Pages start at 0, 10000, 20000, and a page past
            // the end returns an empty list, which the merge treats as the end of this source.
            offset += 10000L; // 批次拉取后，偏移量增加，准备下一批
        }
        return batch;
    }

    /**
     * 从CK结果集构建统一的日志数据行对象
     *
     * @param rs ClickHouse查询结果集
     * @return 转换后的LogDataRow对象
     * @throws SQLException 当访问ResultSet出错时
     */
    private LogDataRow buildLogDataRow(ResultSet rs) throws SQLException {
        LogDataRow row = new LogDataRow();
        // oriTime, read from the time column, is the value the merge heap orders by.
        row.oriTime = rs.getTimestamp("time");
        String originalTimeStr = rs.getString("@timestamp");
        // The string is parsed with its own offset and toLocalDateTime keeps that wall-clock time,
        // with no shift to the system time zone.
        ZonedDateTime zonedDateTime = ZonedDateTime.parse(originalTimeStr);
        LocalDateTime localDateTime = zonedDateTime.toLocalDateTime();
        row.time = localDateTime.format(LogExportConst.DATE_TIME_FORMATTER);
        String className = rs.getString("className");
        // getInt returns 0 for an SQL NULL, so a missing line prints as "(0)".
        int line = rs.getInt("line");
        row.level = rs.getString("level");
        row.codePosition = className + "(" + line + ")";
        row.message = rs.getString("message") + rs.getString("stacktrace");
        row.cost = rs.getString("cost");
        Object logtagsObj = rs.getObject("logtags");
        Map<?, ?> map = new HashMap<>(8);
        // Any value that is not a Map leaves the empty map in place, so every tag field below
        // becomes null.
        if (logtagsObj instanceof Map) {
            map = (Map<?, ?>) logtagsObj;
        }
        row.appId = (String) map.get("appId");
        row.formId = (String) map.get("formId");
        row.formName = (String) map.get("formName");
        row.opKey = (String) map.get("opKey");
        row.opMethod = (String) map.get("opMethod");
        row.traceId = (String) map.get("traceId");
        row.userId = (String) map.get("userId");
        row.userName = (String) map.get("userName");
        row.tenantId = (String) map.get("tenantId");
        row.accountId = (String) map.get("accountId");
        row.instanceId = rs.getString("instanceId");
        row.ip = rs.getString("ip");
        // The source link lets the merge loop find which exporter's batch counter to decrement.
        row.setSource(this);
        return row;
    }

    @Override
    public void close() {
        try {
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.error("close CK PreparedStatement error", e);
        }
        try {
            // isClosed is checked first so a connection that is already closed is not closed
            // again.
            if (conn != null && !conn.isClosed()) {
                conn.close();
            }
        } catch (SQLException e) {
            log.error("close CK Connection error", e);
        }
    }

    /**
     * Holds the connection settings passed to the constructor.
     */
    public static class CHConfig {
        String host;
        int port;
        String database;
        String username;
        String password;
        String tableName;

        public CHConfig(String host, int port, String database, String username, String password, String tableName) {
            this.host = host;
            this.port = port;
            this.database = database;
            this.username = username;
            this.password = password;
            this.tableName = tableName;
        }
    }
}
