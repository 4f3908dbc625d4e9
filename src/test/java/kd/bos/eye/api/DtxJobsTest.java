/*
 * Checks the distributed-transaction report routes against rows the test inserts directly into
 * t_dtx_transaction in a local PostgreSQL database. start() writes three transactions of a fresh
 * scene a few seconds before now, and three more inside a randomly chosen past hour. The realtime
 * tests therefore see only the first group, and the history tests, which pass that hour as
 * startTime/endTime, see only the second. Every GET goes through get(), which adds the monitor
 * prefix and parses the JSON reply. failedId ties the failed-transaction, parameter and
 * locked-business tests to one inserted row.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.PermissionJobsTest;

import kd.bos.db.DB;
import kd.bos.eye.EyeClient;

/**
 * The distributed-transaction reports, on transactions the test records in the account's database.
 */
class DtxJobsTest {
    /**
     * Query fragment that scopes every report to account 1001, the faccountid that every inserted
     * row carries.
     */
    private static final String ACCOUNT = "accountId=1001";
    /**
     * Made unique per run, so the per-scene counts cover only the rows this run inserted.
     */
    private static String scene;
    /** A past hour that only this run's history rows fall in. */
    private static long historyStart;
    /**
     * Id of the one recent FAILED row, which has method parameters; it is also used as the fxid of
     * the locked-business row.
     */
    private static long failedId;

    /**
     * Inserts one transaction for tenant 'local' and account '1001'; its end time is always one
     * second after begin. repair and params may be null for rows that have neither.
     */
    private static void transaction(Connection db, long id, String status, long begin, String repair, String params) throws Exception {
        try (PreparedStatement insert = db.prepareStatement("insert into t_dtx_transaction (fid, ftenantid, faccountid, fscene, fstatus, "
                + "fbegintime, fendtime, frepairstate, fmethodparams) values (?, 'local', '1001', ?, ?, ?, ?, ?, ?)")) {
            insert.setLong(1, id);
            insert.setString(2, scene);
            insert.setString(3, status);
            insert.setTimestamp(4, new Timestamp(begin));
            insert.setTimestamp(5, new Timestamp(begin + 1000));
            insert.setString(6, repair);
            insert.setString(7, params);
            insert.executeUpdate();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        // The server must be up before any request; unique() gives a scene name that no earlier
        // run used.
        EyeClient.start();
        scene = EyeClient.unique("scene-");
        // A whole number of hours after the epoch, from 1 to 249,999. For example, 1000 gives
        // 3,600,000,000 ms. Being hour-aligned and far in the past, the window [historyStart,
        // historyStart + 1 h) holds only the three rows inserted below at +1, +2 and +3 minutes.
        historyStart = ThreadLocalRandom.current().nextLong(1, 250_000) * 3600_000L;
        long now = System.currentTimeMillis();
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "")) {
            // The recent rows begin 1 to 3 seconds ago, so they fall in today's counts and in the
            // ten-minute search window of the failed-transaction test.
            transaction(db, DB.genLongId(null), "SUCCESS", now - 2000, null, null);
            transaction(db, DB.genLongId(null), "RUNNING", now - 1000, null, null);
            failedId = DB.genLongId(null);
            // The only recent FAILED row. It is NOT_REPAIRED, and methodParamsInfos must later
            // return its parameter JSON unchanged.
            transaction(db, failedId, "FAILED", now - 3000, "NOT_REPAIRED", "{\"billId\":42}");
            // History rows: two FAILED (one not repaired, one repaired) and one SUCCESS. This
            // gives total 3, FAILED 2, SUCCESS 1 and a single not-repaired entry at historyStart +
            // 60,000.
            transaction(db, DB.genLongId(null), "FAILED", historyStart + 60_000, "NOT_REPAIRED", null);
            transaction(db, DB.genLongId(null), "FAILED", historyStart + 120_000, "REPAIRED", null);
            transaction(db, DB.genLongId(null), "SUCCESS", historyStart + 180_000, null, null);
        }
    }

    private static JSONObject get(String route) throws Exception {
        return EyeClient.admin().get("/monitor/eye/" + route).json();
    }

    /**
     * One-hour window in epoch milliseconds; for example, historyStart 3,600,000 gives endTime
     * 7,200,000.
     */
    private static String window() {
        return "&startTime=" + historyStart + "&endTime=" + (historyStart + 3600_000L);
    }

    @Test
    void tenantsAccountsScenesAndDatesAreListed() throws Exception {
        assertTrue(get("tenantInfos").getJSONArray("data").contains("local"));
        assertEquals("1001", get("accountInfos?tenantId=local").getJSONArray("data").getJSONObject(0).getString("accountId"));
        assertTrue(get("sceneInfos?" + ACCOUNT).getJSONArray("data").contains(scene));
        // A maxtime no older than a minute shows that the rows inserted just now are counted.
        assertTrue(get("dateRange?" + ACCOUNT).getJSONObject("data").getLongValue("maxtime") >= System.currentTimeMillis() - 60_000);
        // Without an accountId the scene list is refused with code -1.
        assertEquals(-1, get("sceneInfos").getIntValue("code"));
    }

    @Test
    void realtimeReportsCountTodaysTransactions() throws Exception {
        JSONObject overview = get("overViewInfos?" + ACCOUNT).getJSONObject("data");
        // Account-wide counts are checked with >= because account 1001 may hold other rows today.
        // The scene view below is exact because the scene is unique to this run.
        assertTrue(overview.getLongValue("RUNNING") >= 1 && overview.getLongValue("total") >= 3);
        JSONObject tenantView = get("tenantViewData?tenantId=local").getJSONArray("data").getJSONObject(0);
        assertEquals("1001", tenantView.getString("accountId"));
        assertTrue(tenantView.getLongValue("total") >= 3);
        JSONObject sceneView = sceneRow(get("sceneViewInfos?" + ACCOUNT).getJSONArray("data"));
        assertEquals(3, sceneView.getLongValue("total"));
        assertEquals(1, sceneView.getLongValue("FAILED"));
    }

    /**
     * Picks this run's scene out of a report list. It returns null if the scene is absent, so the
     * caller then fails with a NullPointerException.
     */
    private static JSONObject sceneRow(JSONArray scenes) {
        return scenes.stream().map(s -> (JSONObject) s).filter(s -> scene.equals(s.getString("scene"))).findFirst().orElse(null);
    }

    @Test
    void historyReportsCountTheWindow() throws Exception {
        JSONObject overview = get("historyOverViewInfos?" + ACCOUNT + window()).getJSONObject("data");
        assertEquals(3, overview.getLongValue("total"));
        assertEquals(2, overview.getLongValue("FAILED"));
        // The same window posted as a JSON body, with a numeric accountId, must give the same
        // total as the GET form.
        String numbers = "{\"accountId\":1001,\"startTime\":" + historyStart + ",\"endTime\":" + (historyStart + 3600_000L) + "}";
        assertEquals(3, EyeClient.admin().post("/monitor/eye/historyOverViewInfos", numbers).json().getJSONObject("data").getLongValue("total"));
        assertEquals(3, get("historyTenantViewInfos?tenantId=local" + window()).getJSONArray("data").getJSONObject(0).getLongValue("total"));
        assertEquals(1, sceneRow(get("historySceneViewInfos?" + ACCOUNT + window()).getJSONArray("data")).getLongValue("SUCCESS"));
        // Only the NOT_REPAIRED history row is listed; the REPAIRED one is left out.
        JSONArray notRepaired = get("historyNotRepairInfos?" + ACCOUNT + window()).getJSONArray("data");
        assertEquals(1, notRepaired.size());
        assertEquals(historyStart + 60_000, notRepaired.getJSONObject(0).getLongValue("fbegintime"));
        // Without startTime and endTime the history overview is refused with -1.
        assertEquals(-1, get("historyOverViewInfos?" + ACCOUNT).getIntValue("code"));
    }

    @Test
    void failedTransactionsAreFoundWithTheirParameters() throws Exception {
        // Ten minutes back to one second ahead covers the three recent rows.
        String today = "&startTime=" + (System.currentTimeMillis() - 600_000) + "&endTime=" + (System.currentTimeMillis() + 1000);
        JSONArray failed = get("noSuccessInfos?" + ACCOUNT + today + "&pageSize=100").getJSONArray("data");
        assertTrue(failed.stream().anyMatch(t -> ((JSONObject) t).getLongValue("fid") == failedId));
        assertTrue(failed.stream().noneMatch(t -> "SUCCESS".equals(((JSONObject) t).getString("fstatus"))));
        // Filtering by scene and by FAILED narrows the search to the failedId row alone.
        JSONArray found = get("searchLog?" + ACCOUNT + today + "&scene=" + scene + "&status=FAILED").getJSONArray("data");
        assertEquals(1, found.size());
        assertEquals("{\"billId\":42}", get("methodParamsInfos?" + ACCOUNT + "&id=" + failedId).getString("data"));
    }

    @Test
    void lockedBusinessIsListedAndReleased() throws Exception {
        // A locked-business row of this scene, pointing at failedId, locked at the database's
        // current time.
        long id = DB.genLongId(null);
        try (Connection db = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/test", "postgres", "");
             PreparedStatement insert = db.prepareStatement("insert into t_dtx_locked_business (fid, ftenantid, faccountid, fxid, fscene, fbusinesskey, flocktime) "
                     + "values (?, 'local', '1001', ?, ?, 'bill-42', now())")) {
            insert.setLong(1, id);
            insert.setLong(2, failedId);
            insert.setString(3, scene);
            insert.executeUpdate();
        }
        assertTrue(get("lockedBusinessInfos?" + ACCOUNT).getJSONArray("data").stream().anyMatch(r -> ((JSONObject) r).getLongValue("fid") == id));
        EyeClient admin = EyeClient.admin();
        // The first delete reports one row removed, and the listing no longer shows it; a second
        // delete of the same id is refused with -1.
        assertEquals(1, admin.post("/monitor/eye/deleteLockedBusinessInfos", "{\"accountId\":\"1001\",\"id\":\"" + id + "\"}").json().getIntValue("data"));
        assertTrue(get("lockedBusinessInfos?" + ACCOUNT).getJSONArray("data").stream().noneMatch(r -> ((JSONObject) r).getLongValue("fid") == id));
        assertEquals(-1, admin.post("/monitor/eye/deleteLockedBusinessInfos", "{\"accountId\":\"1001\",\"id\":\"" + id + "\"}").json().getIntValue("code"));
        // The deletion must appear once in the operation log, under a text that ends with the id.
        assertEquals(1, PermissionJobsTest.waitForOpLog(admin, "删除锁定记录" + id, 1).size());
    }
}
