/*
 * Provides the base of the distributed-transaction report endpoints. handle0 flattens the request
 * parameters to strings, calls the subclass's report and wraps the result or error in an
 * ApiResponse. The static helpers give subclasses required-parameter checks, the report window and
 * queries or updates run against one account's database. inAccount sets the account's request
 * context on the thread for the duration of each call. Result rows come back as maps keyed by
 * lower-case column label, with timestamps converted to epoch milliseconds.
 */
package kd.bos.eye.api.dtx.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 分布式事务: the base of the distributed-transaction reports. The transactions are the host's, in
 * each account's database: t_dtx_transaction (fstatus SUCCESS, FAILED or RUNNING; frepairstate of a
 * failed one NOT_REPAIRED or REPAIRED) and t_dtx_locked_business. Parameters (query or JSON body):
 * tenantId, accountId, startTime and endTime (epoch ms), scene, status, id, pageNum, pageSize.
 */
public abstract class DtxHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(DtxHandler.class);

    /**
     * The report's data.
     */
    protected abstract Object report(HttpExchange exchange, Map<String, String> params) throws Exception;

    /**
     * Every outcome is written as JSON with HTTP handling done here. Success gives code 0 with the
     * data, and any exception, including a parse error or a missing parameter, gives code -1 with
     * the exception's message.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = new HashMap<>();
            // a JSON body keeps its own types: numbers stay numbers until turned to strings here
            Map<String, ?> values = ExchangeVueUtils.parseParameters(exchange);
            // Null values stay null, so required treats them like an absent parameter.
            values.forEach((key, value) -> params.put(key, value == null ? null : String.valueOf(value)));
            response.setData(report(exchange, params));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("distributed transaction report failed", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * An empty string counts as missing, just like a null or absent key.
     */
    protected static String required(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) {
            throw new KDException("Parameter " + name + " is required");
        }
        return value;
    }

    /**
     * The report window: [startTime, endTime) of the parameters, both required.
     */
    protected static Timestamp[] window(Map<String, String> params) {
        // The values must be decimal epoch milliseconds, and a non-number throws
        // NumberFormatException. Subclasses use the first element as the inclusive start and the
        // second as the exclusive end.
        return new Timestamp[]{new Timestamp(Long.parseLong(required(params, "startTime"))),
                new Timestamp(Long.parseLong(required(params, "endTime")))};
    }

    /**
     * The window of the realtime reports: today so far.
     */
    protected static Timestamp[] today() {
        // The end is one millisecond past now, so a transaction that began in the current
        // millisecond still falls under the exclusive upper bound.
        return new Timestamp[]{Timestamp.valueOf(LocalDate.now().atStartOfDay()), new Timestamp(System.currentTimeMillis() + 1)};
    }

    /**
     * Runs the query on the database of the account (parameter accountId); each row a map by
     * lower-case column label.
     */
    protected static List<Map<String, Object>> query(Map<String, String> params, String sql, Object... values) throws Exception {
        return query(required(params, "accountId"), sql, values);
    }

    protected static List<Map<String, Object>> query(String accountId, String sql, Object... values) throws Exception {
        // The query runs inside inAccount so that it executes while the account's request context
        // is set on the thread. Each resulting row is built by rows.
        return inAccount(accountId, () -> DB.query(DBRoute.of("sys"), sql, values, DtxHandler::rows));
    }

    /**
     * Runs the insert, update or delete on the database of the account (parameter accountId).
     */
    protected static int update(Map<String, String> params, String sql, Object... values) throws Exception {
        return inAccount(required(params, "accountId"), () -> DB.update(DBRoute.of("sys"), sql, values));
    }

    /**
     * An unknown accountId fails before any database work is done. try-with-resources closes the
     * request context after the work returns or throws.
     */
    private static <T> T inAccount(String accountId, Callable<T> work) throws Exception {
        Account account = AccountUtils.getAccountById(accountId);
        if (account == null) {
            throw new KDException("No account " + accountId);
        }
        try (AutoCloseable context = new RequestContextInfo(account.getTenantId(), accountId).setupThreadRequestContext()) {
            return work.call();
        }
    }

    /**
     * Keys are lower-cased column labels, so an alias such as "num" or a column such as FBEGINTIME
     * is read back as "num" or "fbegintime". Timestamp values become epoch-millisecond longs, and
     * other values are kept as the driver returns them.
     */
    private static List<Map<String, Object>> rows(ResultSet rs) throws Exception {
        List<Map<String, Object>> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                row.put(meta.getColumnLabel(i).toLowerCase(Locale.ROOT), value instanceof Timestamp ? ((Timestamp) value).getTime() : value);
            }
            rows.add(row);
        }
        return rows;
    }

    /**
     * The counts by status of (status, num) rows, with their total.
     */
    protected static Map<String, Object> countsByStatus(List<Map<String, Object>> rows) {
        // Each row must have fstatus and a numeric num. For example, rows (SUCCESS, 5) and
        // (FAILED, 2) give {SUCCESS: 5, FAILED: 2, total: 7}. A status with no rows gets no key,
        // and no rows at all give {total: 0}.
        Map<String, Object> counts = new LinkedHashMap<>();
        long total = 0;
        for (Map<String, Object> row : rows) {
            long num = ((Number) row.get("num")).longValue();
            counts.put(String.valueOf(row.get("fstatus")), num);
            total += num;
        }
        counts.put("total", total);
        return counts;
    }
}
