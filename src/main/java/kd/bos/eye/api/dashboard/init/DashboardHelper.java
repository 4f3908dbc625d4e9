/*
 * Seeds the monitor dashboard tables at startup under a distributed lock. init checks that a
 * database is configured and takes the lock without waiting. It then runs doInit over the three
 * tables in TABLE_LIST order, followed by CosmiceyeDashboardHelper.doInit. An empty table is
 * filled from the classpath script scripts/<table>.sql, whose statements are separated by blank
 * lines, and a table that already has rows is left alone. t_monitor_dashboard is always loaded
 * from scripts/dashboard.json instead: rows are inserted when the table is empty and updated by id
 * when it has rows. The thread-local needUpdate carries that choice into initDashboard.
 */
package kd.bos.eye.api.dashboard.init;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.dashboard.AbstractDashboardHandler;
import kd.bos.eye.api.dashboard.vo.Dashboard;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

public class DashboardHelper {


    /**
     * doInit processes these tables in the listed order, so the dashboard table is handled first.
     */
    private static final String TABLE_LIST = "t_monitor_dashboard,t_monitor_widgets,t_monitor_dashboard_relation";

    /**
     * Table seeded from dashboard.json rather than a .sql script; its existing rows are updated,
     * not skipped.
     */
    private static final String EXCLUDE_TABLE = "t_monitor_dashboard";


    private static final String LOCK_PATH = "/dlock/monitor/dashboard/dashboardDataInit";

    /**
     * Logs under the AbstractDashboardHandler category rather than this class.
     */
    private static Log log = LogFactory.getLog(AbstractDashboardHandler.class);

    /**
     * Per-thread flag, false by default; initData sets it true only when t_monitor_dashboard
     * already has rows, and initDashboard reads it to choose update over insert.
     */
    private static final ThreadLocal<Boolean> needUpdate = ThreadLocal.withInitial(() -> false);


    /**
     * Returns quietly when no database is configured or another node holds the lock. The lock is
     * released once both tables are seeded, so a node that takes it later sees the seeded rows.
     */
    public static void init() {
        DLock dLock = null;
        try {
            if(!DBHelper.dbIsConfigured()){
                return;
            }
            dLock = DLock.create(LOCK_PATH);
            if (!dLock.tryLock()) {
                return;
            }
            // Runs only while the lock is held; any exception from either step is logged and not
            // rethrown.
            doInit();
            CosmiceyeDashboardHelper.doInit();
        } catch (Exception e) {
            log.error("DashboardHelper init data error", e);
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    private static void doInit() {
        String[] tableList = TABLE_LIST.split(",");
        for (String tableName : tableList) {
            initData(tableName);
        }
    }

    /**
     * Example: if t_monitor_widgets has no rows, scripts/t_monitor_widgets.sql is read and each
     * statement is inserted; if it has rows, nothing happens for that table.
     */
    private static void initData(String tableName) {
        if (existData(tableName)) {
            if (EXCLUDE_TABLE.equals(tableName)) {
                log.info("DashboardHelper " + tableName + " data exist, skip");
                needUpdate.set(true);
                initDashboard();
            }
            return;
        }
        if (EXCLUDE_TABLE.equals(tableName)) {
            log.info("DashboardHelper " + tableName + " data not exist, init begin");
            initDashboard();
            return;
        }
        String fileName = tableName + ".sql";
        List<String> sqlList = new ArrayList<>(16);
        StringBuilder sb = new StringBuilder();
        // A missing script makes requireNonNull throw; the catch below logs it and the table stays
        // empty.
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" +
                fileName); InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line ends a statement. Lines are joined with no separator, so "insert
                // into t" followed by "values (1)" becomes "insert into tvalues (1)"; each line
                // must carry its own spacing.
                if ("".equals(line)) {
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(line);
                }
            }
            // Flushes the statement after the last blank line.
            sqlList.add(sb.toString());
            // The catch is outside the loop, so a failing statement skips every statement after it
            // in the file.
            for (String sql : sqlList) {
                insertData(sql);
            }
        } catch (Exception e) {
            log.error("DashboardHelper init " + tableName + " data error", e);
        }
    }

    private static boolean existData(String tableName) {
        // True when the table holds at least one row.
        String sql = "SELECT fid FROM " + tableName;
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(sql, Collections.EMPTY_LIST));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        return !results.isEmpty();
    }

    private static boolean existTable(String tableName) {
        // Looks the table name up in the KSQL_USERTABLES catalog; the name is formatted directly
        // into the SQL text.
        String tableSql = String.format("SELECT 1 FROM KSQL_USERTABLES WHERE KSQL_TABNAME = '%s'", tableName);
        DBRequest dbRequest = new DBRequest();
        dbRequest.setQueryRequest(new DBRequest.QueryRequest(tableSql, Collections.EMPTY_LIST));
        List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
        return !results.isEmpty();
    }

    /**
     * Runs a script statement as written, with no bind parameters.
     */
    private static void insertData(String sql) {
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, Collections.EMPTY_LIST));
        MetadataFactory.getStatement().executeInsert(dbRequest);
    }

    private static void initDashboard() {
        String fileName = "dashboard.json";
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" +
                fileName); InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            // The JSON lines are joined without newlines before being parsed as a list of
            // Dashboard.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            List<Dashboard> dashboards = JSONUtils.cast(sb.toString(), List.class, Dashboard.class);
            log.info("DashboardHelper init t_monitor_dashboard from dashboard.json");
            for (Dashboard dashboard : dashboards) {
                if (needUpdate.get()) {
                    updateDashboard(dashboard);
                } else {
                    insertDashboard(dashboard);
                }
            }
        } catch (Exception e) {
            // A missing file or parse error is logged as a warning; entries handled before a
            // failure stay written.
            log.warn("DashboardHelper init t_monitor_dashboard data error", e);
        }
    }

    private static void insertDashboard(Dashboard dashboard) {
        log.info("DashboardHelper insert t_monitor_dashboard data begin");
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(dashboard.getId());
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // No column list, so the parameters fill columns by position: id, title, bgImg, home,
        // layout, widgets and remark fill the first seven, columns 8 and 9 get now(), and
        // dashboardStyle goes to column 10.
        String sql =
                "insert into t_monitor_dashboard values(?,?,?,?,?,?,?,now(),now(),?)";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setInsertRequest(new DBRequest.InsertRequest(sql, paramList));
        MetadataFactory.getStatement().executeInsert(dbRequest);
        log.info("DashboardHelper insert t_monitor_dashboard data success!");
    }

    private static void updateDashboard(Dashboard dashboard) {
        log.info("DashboardHelper update t_monitor_dashboard data begin");
        List<Object> paramList = new ArrayList<>(10);
        paramList.add(dashboard.getTitle());
        paramList.add(dashboard.getBgImg());
        paramList.add(dashboard.isHome());
        paramList.add(dashboard.getLayout());
        paramList.add(dashboard.getWidgets());
        paramList.add(dashboard.getRemark());
        paramList.add(dashboard.getDashboardStyle());
        // Id goes last to bind the WHERE fid=? placeholder; the two timestamp columns are not
        // touched by the update.
        paramList.add(dashboard.getId());
        String sql = "update t_monitor_dashboard set ftitle=?,fbgimg=?,fhome=?,flayout=?,fwidgets=?,fremark=?,fstyle=? where fid=?";
        DBRequest dbRequest = new DBRequest();
        dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, paramList));
        MetadataFactory.getStatement().executeUpdate(dbRequest);
        log.info("DashboardHelper update t_monitor_dashboard data success!");
    }

    /**
     * Reads scripts/update.sql with the same blank-line splitting as initData and runs each
     * statement as a parameterless update. The first failure stops the rest and is logged as a
     * warning.
     */
    private static void updateData() {
        String fileName = "update.sql";
        List<String> sqlList = new ArrayList<>(2);
        StringBuilder sb = new StringBuilder();
        try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("scripts/" +
                fileName); InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
             BufferedReader reader = new BufferedReader(inputStreamReader)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if ("".equals(line)) {
                    sqlList.add(sb.toString());
                    sb = new StringBuilder();
                } else {
                    sb.append(line);
                }
            }
            sqlList.add(sb.toString());
            for (String sql : sqlList) {
                DBRequest dbRequest = new DBRequest();
                dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(sql, Collections.EMPTY_LIST));
                MetadataFactory.getStatement().executeUpdate(dbRequest);
            }
        } catch (Exception e) {
            log.warn("DashboardHelper init data error", e);
        }
    }
}
