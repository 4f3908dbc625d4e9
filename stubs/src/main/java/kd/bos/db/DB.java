package kd.bos.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import kd.bos.context.RequestContext;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.ksql.shell.KDDriverUtil;
import kd.bos.slowlog.SlowLogger;

/**
 * Stand-in for the host's kd.bos.db.DB: statements on the current account's business database
 * (the account of the thread's RequestContext, its database from DataSourceFactory, its
 * connections from one HikariCP pool per database), and ids.
 * Ids are increasing longs that stay below 2^53, so that a
 * browser reads them exactly: milliseconds since 2020 shifted by 12 bits, with the node number
 * (setting "db.id.node", 0-15) in bits 8-11 and a counter below.
 */
public class DB {
    private static final long EPOCH = 1577836800000L;
    private static final long NODE = Long.getLong("db.id.node", 0L) & 0xF;
    private static final AtomicLong LAST = new AtomicLong();
    private static final Map<String, HikariDataSource> POOLS = new ConcurrentHashMap<>();

    public static long genLongId(String table) {
        while (true) {
            long last = LAST.get();
            long next = Math.max(((System.currentTimeMillis() - EPOCH) << 12) | (NODE << 8), last + 1);
            if (LAST.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    public static String genStringId(String table) {
        return String.valueOf(genLongId(table));
    }

    /**
     * Runs a query with its parameters on the current account's database and hands the rows to
     * the handler.
     */
    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        long start = System.currentTimeMillis();
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                return handler.handle(rs);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Query on route " + route.getRouteKey() + " failed: " + e.getMessage(), e);
        } finally {
            SlowLogger.log("JDBC", System.currentTimeMillis() - start);
        }
    }

    /**
     * Runs an insert, update or delete with its parameters on the current account's database; the
     * rows changed.
     */
    public static int update(DBRoute route, String sql, Object[] params) {
        long start = System.currentTimeMillis();
        try (Connection connection = connect();
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            return statement.executeUpdate();
        } catch (Exception e) {
            throw new IllegalStateException("Update on route " + route.getRouteKey() + " failed: " + e.getMessage(), e);
        } finally {
            SlowLogger.log("JDBC", System.currentTimeMillis() - start);
        }
    }

    private static Connection connect() throws Exception {
        String accountId = RequestContext.get().getAccountId();
        for (String[] dataSource : DataSourceFactory.getAllDBInstanceDataSource()) {
            if (dataSource[4].equals(accountId)) {
                return POOLS.computeIfAbsent(dataSource[0] + " " + dataSource[1], key -> pool(dataSource)).getConnection();
            }
        }
        throw new IllegalStateException("No database for account " + accountId);
    }

    /**
     * The connection pool of a database, registered as an MBean as the host's data sources are.
     */
    private static HikariDataSource pool(String[] dataSource) {
        HikariConfig config = new HikariConfig();
        config.setPoolName(dataSource[1] + "@" + dataSource[0].substring(dataSource[0].indexOf("://") + 3).replace(':', '-'));
        config.setJdbcUrl(KDDriverUtil.jdbcUrl(dataSource[0]));
        config.setUsername(dataSource[1]);
        config.setPassword(dataSource[2] == null ? "" : dataSource[2]);
        config.setRegisterMbeans(true);
        return new HikariDataSource(config);
    }
}
