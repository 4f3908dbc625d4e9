/*
 * Reads Armor request statistics from a ClickHouse table over JDBC: per-minute average response
 * time and throughput series, plus totals and averages over the whole range. Each method builds
 * its SQL string from the same WHERE clause, made of a millisecond timestamp range and optional
 * escaped appName, instanceId and ip equalities. It then hands the string to executeQuery with a
 * lambda that reads the ResultSet. executeQuery opens and closes a connection for each query and
 * turns any failure into the method's default, an empty list or 0.0.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import kd.bos.eye.api.dashboard.metrics.ClickhouseQueryHelper;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

/**
 * 基于 ClickHouse 的 Armor 指标查询实现
 */
public class IQueryCKDaoImpl implements IQueryEsDao {
    /**
     * Read once at class load from a system property, defaulting to the cluster name plus a fixed
     * suffix.
     */
    private static final String tableName = System.getProperty("apm.gov.storage.ck.armorlinkdata.table", Instance.getClusterName() + "_apm_armorlinkdata_target");

    private static final Log logger = LogFactory.getLog(IQueryCKDaoImpl.class);

    @Override
    public List<AverageRt> queryAvgRt(ArmorCondition condition) {
        // Millisecond timestamps are bucketed by minute. For example, 1700000059123 becomes
        // 1700000040000. avgRt divides by the minute's requests, as queryAvgRtVal does.
        String sql = "SELECT     toUnixTimestamp(toStartOfMinute(toDateTime(timestamp / 1000))) * 1000 AS timestamp,     sum(totalRt) / sum(totalQps) AS avgRt FROM "
            + tableName
            + " " + buildWhereClause(condition) + "GROUP BY timestamp ORDER BY timestamp ASC";
        return executeQuery(sql, rs -> {
            List<AverageRt> result = new ArrayList<>(16);
            while (rs.next()) {
                double avgRt = rs.getDouble("avgRt");
                long timestamp = rs.getLong("timestamp");
                result.add(new AverageRt(avgRt, timestamp));
            }
            return result;
        }, new ArrayList<>());
    }

    @Override
    public List<Throughput> queryThroughput(ArmorCondition condition) {
        // Uses the same minute buckets as queryAvgRt, but each point is the minute's summed
        // totalQps, not a per-second rate.
        String sql = "SELECT     toUnixTimestamp(toStartOfMinute(toDateTime(timestamp / 1000))) * 1000 AS timestamp,     sum(totalQps) AS throughput FROM "
            + tableName
            + " " + buildWhereClause(condition) + "GROUP BY timestamp ORDER BY timestamp ASC";
        return executeQuery(sql, rs -> {
            List<Throughput> result = new ArrayList<>(15);
            while (rs.next()) {
                double throughput = rs.getDouble("throughput");
                long timestamp = rs.getLong("timestamp");
                result.add(new Throughput(throughput, timestamp));
            }
            return result;
        }, new ArrayList<>());
    }

    @Override
    public Double queryTotalRequest(ArmorCondition condition) {
        // A sum without GROUP BY yields one row; the 0 branch covers a result with no row.
        String sql = "SELECT sum(totalQps) AS totalRequests FROM " + tableName + " " + buildWhereClause(condition);
        return executeQuery(sql, rs -> rs.next()
            ? rs.getDouble("totalRequests") : 0d, 0.0);
    }

    @Override
    public Double queryTotalRt(ArmorCondition condition) {
        String sql = "SELECT sum(totalRt) AS totalRt FROM " + tableName + " " + buildWhereClause(condition);
        return executeQuery(sql, rs -> rs.next()
            ? rs.getDouble("totalRt") : 0d, 0.0);
    }

    @Override
    public Double queryAvgRtVal(ArmorCondition condition) {
        // Divides summed response time by summed requests over the whole range, the same ratio
        // that queryAvgRt computes per minute.
        String sql = "SELECT sum(totalRt) / sum(totalQps) AS avgRtVal FROM " + tableName + " " + buildWhereClause(
            condition);
        return executeQuery(sql, rs -> rs.next()
            ? rs.getDouble("avgRtVal") : 0d, 0.0);
    }

    @Override
    public Double queryThroughputVal(ArmorCondition condition) {
        // Range length in whole seconds, which needs start and end set; for example, a 5-minute
        // range of 300000 ms gives 300, turning the sum into requests per second.
        long seconds = ( condition.getEnd().getTime() - condition.getStart().getTime()) / 1000;
        String sql = "SELECT sum(totalQps) / " + seconds + " AS throughputVal FROM " + tableName
            + " "
            + buildWhereClause(condition);

        return executeQuery(sql, rs -> rs.next()
            ? rs.getDouble("throughputVal") : 0d, 0.0);
    }


    private String buildWhereClause(ArmorCondition condition) {
        StringBuilder sb = new StringBuilder();
        // BETWEEN includes both ends, and the bounds are epoch milliseconds, matching how the
        // SELECTs divide timestamp by 1000.
        sb.append("WHERE timestamp BETWEEN ")
            .append(condition.getStart().getTime())
            .append(" AND ")
            .append(condition.getEnd().getTime());

        if (StringUtils.isNotEmpty(condition.getAppName())) {
            // Values are quoted after escapeSql; for example, appName o'k becomes 'o''k'.
            sb.append(" AND appName = '").append(escapeSql(condition.getAppName())).append("'");
        }

        if (StringUtils.isNotEmpty(condition.getInstanceId())) {
            sb.append(" AND instanceId = '").append(escapeSql(condition.getInstanceId())).append("'");
        }

        if (StringUtils.isNotEmpty(condition.getIp())) {
            sb.append(" AND ip = '").append(escapeSql(condition.getIp())).append("'");
        }

        // The trailing space lets callers append GROUP BY directly.
        sb.append(" ");
        return sb.toString();
    }

    // 执行查询并关闭连接；出错时记录日志并返回默认值
    private <T> T executeQuery(String sql, ResultSetHandler<T> handler, T defaultValue) {
        logger.debug("Execute ClickHouse query: " + sql);
        DBConfig ckDbconfig = ClickhouseQueryHelper.getCKDbconfig();
        // The resources close in reverse order once the handler returns, so the handler must
        // finish reading rs before it returns.
        try (Connection connection = DBHelper.getDBConnection(ckDbconfig);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            return handler.handle(rs);
        } catch (Exception e) {
            logger.error("Execute ClickHouse query failed: " + sql, e);
            // Any exception, including one from the handler, yields the default, so callers cannot
            // tell a failure from an empty result.
            return defaultValue;
        }
    }


    /**
     * Like a Function, but allowed to throw SQLException, which executeQuery catches.
     */
    @FunctionalInterface
    private interface ResultSetHandler<T> {
        T handle(ResultSet rs) throws SQLException;
    }

    private static String escapeSql(String input) {
        if (input == null) return null;
        // Backslashes are doubled first so that the backslashes added by later replacements are
        // not doubled again.
        return input
            .replace("\\", "\\\\")   // 反斜杠（优先转义）
            .replace("'", "''")      // 单引号
            .replace("\"", "\"\"")   // 双引号
            .replace(";", "\\;")     // 分号
            .replace("--", "\\-\\-") // 行注释
            .replace("/*", "\\/\\*") // 块注释开始
            .replace("*/", "\\*\\/"); // 块注释结束
    }
}
