/*
 * Checks the database monitor endpoints against local PostgreSQL and MySQL servers. A statement
 * the test starts is found in the process list by a unique marker and then ended through killSQL,
 * and malformed ids are refused. It also checks that saved monitor instances are added, listed and
 * removed, and that this node's data sources, databases and temporary tables are listed. The
 * helper row flattens each process entry so fields can be looked up by name. Tables and instances
 * the tests create are removed before they finish.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.Utils;

/**
 * The database monitor: the instances it may reach, their running statements and ending one, and
 * the data sources and temporary tables of this node.
 */
class DbMonitorJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Each process entry holds its fields as a result array of {key, value} pairs. These are
     * copied into one object, and the first whose sql contains sqlPart is returned, or null when
     * none does.
     */
    private static JSONObject row(JSONArray processes, String sqlPart) {
        for (int i = 0; i < processes.size(); i++) {
            JSONObject row = new JSONObject();
            for (Object stat : processes.getJSONObject(i).getJSONArray("result")) {
                row.put(((JSONObject) stat).getString("key"), ((JSONObject) stat).get("value"));
            }
            if (String.valueOf(row.get("sql")).contains(sqlPart)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Runs a sleeping statement on the database, finds it in the process list and ends it.
     */
    private static void seeAndEndARunningStatement(String dbType, String address, String jdbcUrl, String user, String sleepSql) throws Exception {
        EyeClient admin = EyeClient.admin();
        // The marker sits in a SQL comment, so the statement can be told apart from others and its
        // traceId read back.
        String marker = EyeClient.unique("traceId=t");
        // The statement runs on another thread. The future yields null if the statement ran to the
        // end, and the SQLException if it was cut off.
        CompletableFuture<SQLException> sleeping = CompletableFuture.supplyAsync(() -> {
            try (Connection connection = DriverManager.getConnection(jdbcUrl, user, "");
                 Statement statement = connection.createStatement()) {
                statement.execute(sleepSql + " /* " + marker + " */");
                return null;
            } catch (SQLException e) {
                return e;
            }
        });
        JSONObject row = null;
        // Polls the process list every 100 ms, for up to 50 rounds, since the statement may not be
        // visible at once.
        for (int i = 0; i < 50 && row == null; i++) {
            Thread.sleep(100);
            JSONObject list = admin.post("/monitor/eye/dbmonitor/processListQuery",
                    "{\"dbType\":\"" + dbType + "\",\"address\":\"" + address + "\",\"limit\":50,\"filterTime\":0}").json();
            assertEquals(0, list.getIntValue("code"), list.toJSONString());
            row = row(list.getJSONArray("data"), marker);
        }
        assertNotNull(row, "the running statement is listed");
        // The listed traceId is the marker without its traceId= prefix.
        assertEquals(marker.substring("traceId=".length()), row.getString("traceId"));

        String kill = "{\"id\":\"" + row.getString("id") + "\",\"serial\":\"0\",\"dbType\":\"" + dbType + "\",\"address\":\"" + address + "\"}";
        // killSQL is sent with a text/plain content type, and serial is passed as 0.
        EyeClient.Reply killed = admin.send("POST", "/monitor/eye/dbmonitor/killSQL", kill, Collections.singletonMap("Content-Type", "text/plain"));
        assertEquals("success", killed.json().getString("msg"));
        // A non-null SQLException within ten seconds, well before the 30-second sleep would end,
        // shows the statement was ended.
        assertNotNull(sleeping.get(10, TimeUnit.SECONDS), "the statement was ended");
    }

    @Test
    void aRunningPostgreSqlStatementIsListedAndEnded() throws Exception {
        seeAndEndARunningStatement("PostgreSQL", "127.0.0.1:5432", "jdbc:postgresql://127.0.0.1:5432/test", "postgres", "select pg_sleep(30)");
    }

    @Test
    void aRunningMySqlStatementIsListedAndEnded() throws Exception {
        seeAndEndARunningStatement("MySQL", "127.0.0.1:3306", "jdbc:mysql://127.0.0.1:3306/test", "root", "select sleep(30)");
    }

    @Test
    void killRefusesIdsThatAreNoNumbers() throws Exception {
        // An id that is not a number gets msg "error", and verifySSRF rejects "12a" with
        // IllegalArgumentException.
        EyeClient.Reply refused = EyeClient.admin().send("POST", "/monitor/eye/dbmonitor/killSQL",
                "{\"id\":\"1 or 1\",\"serial\":\"0\",\"dbType\":\"PostgreSQL\",\"address\":\"127.0.0.1:5432\"}", Collections.singletonMap("Content-Type", "text/plain"));
        assertEquals("error", refused.json().getString("msg"));
        assertThrows(IllegalArgumentException.class, () -> kd.bos.eye.api.dbmonitor.handler.SqlKillHandler.verifySSRF("12a"));
    }

    @Test
    void savedInstancesAreListedBesideTheDataSources() throws Exception {
        EyeClient admin = EyeClient.admin();
        // When nanoTime is positive this picks a port from 40000 to 59999, so the address does not
        // clash with entries from earlier runs.
        String address = "127.0.0.1:" + (40000 + (int) (System.nanoTime() % 20000));
        String add = "{\"requestType\":\"0\",\"type\":\"PostgreSQL\",\"address\":\"" + address + "\",\"sysDBName\":\"postgres\",\"account\":\"postgres\","
                + "\"psd\":\"" + EyeClient.encrypt("DBConfig", "secret") + "\"}";
        JSONArray dbs = admin.post("/monitor/eye/dbmonitor/dbmanager", add).json().getJSONObject("data").getJSONArray("dbList");
        JSONObject saved = dbs.stream().map(o -> (JSONObject) o).filter(db -> address.equals(db.getString("address"))).findFirst().orElse(null);
        assertNotNull(saved);
        // The saved entry comes back without psd.
        assertEquals(null, saved.getString("psd"));
        // The list also holds the MySQL address at 3306, so data sources appear beside saved
        // instances.
        assertTrue(dbs.stream().anyMatch(db -> "127.0.0.1:3306".equals(((JSONObject) db).getString("address"))));
        // requestType 3 with the entry's id deletes it, and the returned list no longer holds the
        // address.
        JSONArray after = admin.post("/monitor/eye/dbmonitor/dbmanager", "{\"requestType\":\"3\",\"id\":" + saved.getString("id") + "}")
                .json().getJSONObject("data").getJSONArray("dbList");
        assertTrue(after.stream().noneMatch(db -> address.equals(((JSONObject) db).getString("address"))));
        // A new user made with only appList gets 401 for the same add.
        assertEquals(401, EyeClient.newUser(EyeClient.unique("dbm-"), "Pass-dbm1", "appList")
                .post("/monitor/eye/dbmonitor/dbmanager", add).status);
    }

    @Test
    void dataSourcesDatabasesAndTemporaryTablesOfThisNodeAreListed() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONArray sources = admin.get("/monitor/goldeye/datasource").json().getJSONArray("data");
        assertEquals("PostgreSQL", sources.getJSONObject(0).getString("type"));
        // The first data source is PostgreSQL for account 1001, again returned without psd.
        assertEquals("1001", sources.getJSONObject(0).getString("accountId"));
        assertEquals(null, sources.getJSONObject(0).getString("psd"));

        JSONArray dbs = admin.get("/monitor/eye/listDB").json().getJSONArray("data");
        // Three databases are listed: the storage one first, then two named test.
        assertEquals("storage", dbs.getJSONObject(0).getString("role"));
        assertEquals(3, dbs.size());
        assertEquals("test,test", dbs.getJSONObject(1).getString("dbName") + "," + dbs.getJSONObject(2).getString("dbName"));

        // A tk_ name should show as a temporary table and a tpk_ name as a primary-key temporary
        // table. A tkv name differs from tk_ only where the underscore stands and must not be
        // listed.
        String temp = EyeClient.unique("tk_");
        String pk = EyeClient.unique("tpk_");
        String lookalike = EyeClient.unique("tkv");
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             Statement statement = connection.createStatement();
             Connection mariadb = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/", "root", "");
             Statement other = mariadb.createStatement()) {
            statement.execute("create table " + temp + " (fid bigint)");
            statement.execute("create table " + pk + " (fid bigint)");
            statement.execute("create table " + lookalike + " (fid bigint)");
            // A table of the same tk_ name in the MySQL database eyetest_other must not show in
            // the second entry's list.
            other.execute("create database if not exists eyetest_other");
            other.execute("create table eyetest_other." + temp + " (fid bigint)");
            try {
                JSONArray temptables = admin.get("/monitor/goldeye/temptable").json().getJSONArray("data");
                JSONArray tables = temptables.getJSONObject(0).getJSONArray("tables");
                assertTrue(tables.contains(temp) && !tables.contains(pk) && !tables.contains(lookalike), tables.toJSONString());
                assertTrue(!temptables.getJSONObject(1).getJSONArray("tables").contains(temp));
                assertTrue(admin.get("/monitor/goldeye/pktemptable").json().getJSONArray("data").getJSONObject(0).getJSONArray("tables").contains(pk));
            } finally {
                // The finally block drops the tables even when an assertion fails.
                statement.execute("drop table " + temp);
                statement.execute("drop table " + pk);
                statement.execute("drop table " + lookalike);
                other.execute("drop table eyetest_other." + temp);
            }
        }
    }

    @Test
    void dataSourceUrlsGiveTheirAddressAndDatabase() throws Exception {
        // getMonitorDB is private and static, so it is invoked by reflection with a null target.
        Method parse = Utils.class.getDeclaredMethod("getMonitorDB", String.class);
        parse.setAccessible(true);
        MonitorDB oracle = (MonitorDB) parse.invoke(null, "jdbc:kdsql:oracle:dbtype=oracle:thin:@//127.0.0.1:49161/helowin12");
        // For the Oracle thin URL, the host:port before the slash is the address and the part
        // after it is sysDBName.
        assertEquals("127.0.0.1:49161/helowin12", oracle.getAddress() + "/" + oracle.getSysDBName());
        MonitorDB noPath = (MonitorDB) parse.invoke(null, "jdbc:kdsql:mysql:dbtype=mysql:schema=test:instance=test://127.0.0.1:3306");
        // A URL with no path still yields its host:port as the address.
        assertEquals("127.0.0.1:3306", noPath.getAddress());
    }
}
