/*
 * Drives the monitor's configuration endpoints end to end through an admin EyeClient. Each save is
 * checked twice: once in the JSON reply, and once in the system properties that the config centre
 * pushes back onto this node. EyeClient.start must run once before any test. After that,
 * waitForProperty covers the delay between a save and its push by polling. The test that changes a
 * shared switch writes the old value back afterwards, so test order does not matter.
 */
package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.EyeClient;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The storage-database, governance, RPC and unified configs, and the start-up steps behind them.
 */
class ConfigJobsTest {

    @BeforeAll
    static void start() throws Exception {
        // Starts the shared client once for the whole class; every test below relies on it being
        // up.
        EyeClient.start();
    }

    /**
     * Waits for the value of a system property that the config centre sets on this node.
     */
    static String waitForProperty(String key, String value) throws InterruptedException {
        // Polls every 100 ms for at most 50 rounds, so it gives up after about five seconds. The
        // last read is returned even if it still differs, so the caller's assertEquals reports the
        // value actually found. Because value.equals is called on the expected value, a property
        // that is still unset (null) just keeps the loop going.
        for (int i = 0; i < 50 && !value.equals(System.getProperty(key)); i++) {
            Thread.sleep(100);
        }
        return System.getProperty(key);
    }

    @Test
    void startUpLoadsTheStorageDatabaseAndSeedsTheUnifiedConfigs() throws Exception {
        // The storage database must be configured before the seeded row can be queried, so this
        // wait comes first.
        assertEquals("true", waitForProperty("isDBConfigured", "true"));
        DBRequest request = new DBRequest();
        request.setQueryRequest(new DBRequest.QueryRequest("select fvalue from t_monitor_custom_config where fkey = ?",
                Collections.singletonList("monitor.threaddump.max")));
        // Exactly one row shows the threaddump setting was seeded once and not duplicated.
        assertEquals(1, MetadataFactory.getStatement().executeQuery(request).size());
    }

    @Test
    void storageDatabaseIsReadSavedAfterAConnectionTestAndBadAddressesRefused() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject read = admin.post("/monitor/eye/config/dbConfig", "{\"requestType\":1}").json();
        JSONObject config = read.getJSONObject("data").getJSONArray("dbConfigInfo").getJSONObject(0);
        // requestType 1 only reads, and the password comes back masked rather than in clear.
        assertEquals("******", config.getString("password"));

        // The two %s slots take ip and then port, so one body serves the good save and both
        // refused saves below. The password is sent in EyeClient.encrypt form.
        String body = "{\"requestType\":2,\"dbType\":4,\"ip\":\"%s\",\"port\":\"%s\",\"dbName\":\"test\",\"userName\":\"postgres\",\"schema\":\"public\","
                + "\"password\":\"" + EyeClient.encrypt("DBConfig", "") + "\"}";
        JSONObject saved = admin.post("/monitor/eye/config/dbConfig", String.format(body, "127.0.0.1", "5432")).json();
        assertEquals(0, saved.getIntValue("code"));
        // requestType 2 saves: the pushed password property carries the {AES} prefix, and the port
        // property takes the new value.
        assertTrue(System.getProperty("monitor.db.password").startsWith("{AES}"));
        assertEquals("5432", System.getProperty("monitor.db.port"));

        // A port with nothing listening and an ip with a query suffix are both refused with code
        // -1. The port check after them shows that neither overwrote the saved 5432.
        assertEquals(-1, admin.post("/monitor/eye/config/dbConfig", String.format(body, "127.0.0.1", "1")).json().getIntValue("code"));
        assertEquals(-1, admin.post("/monitor/eye/config/dbConfig", String.format(body, "127.0.0.1?ssl=x", "5432")).json().getIntValue("code"));
        assertEquals("5432", System.getProperty("monitor.db.port"));

        assertEquals("PostgreSQL", admin.get("/monitor/eye/config/dbtype").json().getJSONArray("data").getJSONObject(0).getString("label"));
    }

    @Test
    void governanceSwitchesAreSavedAndFollowedByEveryNode() throws Exception {
        EyeClient admin = EyeClient.admin();
        JSONObject read = admin.post("/monitor/eye/config/governConfig", "{\"requestType\":1}").json().getJSONObject("data").getJSONObject("govConfigInfo");
        String breaker = read.getString("breakerEnable");
        // Flipping whatever the current value is makes the save observable from either starting
        // state. The finally block writes the original back so other tests see it unchanged.
        String flipped = String.valueOf(!Boolean.parseBoolean(breaker));
        try {
            JSONObject saved = admin.post("/monitor/eye/config/governConfig", "{\"requestType\":2,\"breakerEnable\":\"" + flipped + "\"}").json();
            assertEquals(flipped, saved.getJSONObject("data").getJSONObject("govConfigInfo").getString("breakerEnable"));
            assertEquals(flipped, waitForProperty("gov.breaker.enable", flipped));
        } finally {
            admin.post("/monitor/eye/config/governConfig", "{\"requestType\":2,\"breakerEnable\":\"" + breaker + "\"}");
        }
    }

    @Test
    void rpcAndUnifiedConfigsAreSavedAndPushed() throws Exception {
        EyeClient admin = EyeClient.admin();
        // A unique value stops a property left over from an earlier run from satisfying the wait.
        String value = EyeClient.unique("v");
        JSONObject rpc = admin.post("/monitor/eye/config/rpcConfig", "{\"requestType\":2,\"configs\":{\"rpc.test.key\":\"" + value + "\"}}").json();
        assertEquals(value, rpc.getJSONObject("data").getJSONObject("rpcConfigInfo").getString("rpc.test.key"));
        assertEquals(value, waitForProperty("rpc.test.key", value));

        // Picks a days value from 10 to 29 when nanoTime is positive; for example, a nanoTime of
        // 1007 gives 1007 % 20 = 7 and days "17".
        String days = String.valueOf(10 + (int) (System.nanoTime() % 20));
        JSONObject unified = admin.post("/monitor/eye/unifiedconfig", "{\"requestType\":2,\"configs\":{\"monitor.oplog.save.days\":\"" + days + "\"}}").json();
        // The reply's OP_CONFIG array is expected to hold the oplog save-days entry at index 1.
        JSONObject opConfig = unified.getJSONObject("data").getJSONArray("OP_CONFIG").getJSONObject(1);
        assertEquals("monitor.oplog.save.days", opConfig.getString("key"));
        assertEquals(days, opConfig.getString("value"));
        assertEquals(days, waitForProperty("monitor.oplog.save.days", days));
    }
}
