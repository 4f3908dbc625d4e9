package kd.bos.eye.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.common.io.ByteStreams;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.eye.EyeClient;
import kd.bos.framework.instance.ClusterInstances;
import kd.bos.zk.ZKFactory;
import redis.clients.jedis.Jedis;

/**
 * Redis and xcache management, distributed locks and sticky sessions.
 */
class MiddlewareJobsTest {
    /**
     * Node address in host:port form, which the routes take as the node name and use as the key of
     * per-node data.
     */
    private static final String REDIS = "127.0.0.1:6379";

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    @Test
    void redisNodesAreShownWithTheirInfoSlowLogAndKeys() throws Exception {
        // A unique prefix keeps runs apart; a string key and a hash key are created under it.
        String key = EyeClient.unique("eyetest:");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            jedis.set(key + ":s", "hello");
            jedis.hset(key + ":h", "f1", "v1");
            // configGet returns name and value pairs, so index 1 is the current threshold. Setting
            // it to 0 logs every command, so the single GET makes the slow log non-empty before
            // the old threshold is put back.
            String slower = jedis.configGet("slowlog-log-slower-than").get(1);
            jedis.configSet("slowlog-log-slower-than", "0");
            jedis.get(key + ":s");
            jedis.configSet("slowlog-log-slower-than", slower);
        }
        EyeClient admin = EyeClient.admin();
        // The reply carries the looked-up value in commandData, the node list in nodeData and
        // per-node details under data, keyed by address.
        JSONObject reply = admin.post("/monitor/eye/redis", "{\"node\":\"" + REDIS + "\",\"kv\":\"" + key + ":s\"}").json();
        assertEquals("hello", reply.getString("commandData"));
        assertEquals(REDIS, reply.getJSONArray("nodeData").getJSONObject(0).getString("value"));
        JSONObject node = reply.getJSONObject("data").getJSONObject(REDIS);
        assertTrue(node.getJSONArray("runtimeList").stream().anyMatch(e -> "redis_version".equals(((JSONObject) e).getString("key"))));
        assertFalse(node.getJSONArray("slowList").isEmpty());
        // For a hash key, field picks which field's value is returned.
        assertEquals("v1", admin.post("/monitor/eye/redis", "{\"node\":\"" + REDIS + "\",\"kv\":\"" + key + ":h\",\"field\":\"f1\"}").json().getString("commandData"));
        assertEquals(0, admin.post("/monitor/eye/redis/refresh", "{}").json().getIntValue("code"));
    }

    @Test
    void bigRedisKeysAreExportedAsAWorkbook() throws Exception {
        String key = EyeClient.unique("eyetest:big:");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // 40 fields whose values grow from 100 to 139 characters and add up to 4,780
            // characters (40 × 100 plus 0 + 1 + … + 39), more than the 4000 set in
            // redis.bigkey.export.limit.value below.
            for (int i = 0; i < 40; i++) {
                jedis.hset(key, "field" + i, String.join("", Collections.nCopies(100 + i, "x")));
            }
        }
        // Read while the export runs and cleared in finally so other tests see the defaults.
        System.setProperty("redis.bigkey.export.limit.value", "4000");
        System.setProperty("redis.bigkey.export.childkey.enable", "true");
        try {
            EyeClient admin = EyeClient.admin();
            // A raw connection is used because the reply is a binary workbook; it carries the
            // admin client's cluster-named auth cookie and CSRF header itself.
            HttpURLConnection connection = (HttpURLConnection) new URL(EyeClient.base() + "/monitor/eye/redis/exportBigKey").openConnection();
            connection.setDoOutput(true);
            connection.setRequestProperty("Cookie", System.getProperty("clusterName") + "-Auth_Token=" + admin.token);
            connection.setRequestProperty("monitor-csrf-token", admin.csrf);
            // Writing a body makes this a POST.
            connection.getOutputStream().write(("{\"node\":\"" + REDIS + "\"}").getBytes());
            assertEquals(200, connection.getResponseCode());
            assertEquals("attachment; filename=redisBigKey.xlsx", connection.getHeaderField("Content-Disposition"));
            Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(ByteStreams.toByteArray(connection.getInputStream()))).getSheet("redisBigKey");
            Row row = null;
            // Scans every row; if several match, the last one wins, and row stays null when the
            // key is absent.
            for (Row each : sheet) {
                if (key.equals(each.getCell(0).getStringCellValue())) {
                    row = each;
                }
            }
            assertEquals("hash", row.getCell(1).getStringCellValue());
            // The count of the hash's fields, 40.
            assertEquals(40, (int) row.getCell(2).getNumericCellValue());
            // Child rows follow the key's row, and the first of them is field39, the field with
            // the longest value (139 characters).
            assertEquals("field39", sheet.getRow(row.getRowNum() + 1).getCell(5).getStringCellValue());
            // Column widths are in 1/256 of a character, so this is 10 characters.
            assertEquals(10 * 256, sheet.getColumnWidth(6));
        } finally {
            System.clearProperty("redis.bigkey.export.limit.value");
            System.clearProperty("redis.bigkey.export.childkey.enable");
        }
    }

    @Test
    void xcacheNodesAreShownWithTheirBigKeys() throws Exception {
        String key = EyeClient.unique("eyetest:xbig:");
        try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
            // A 20,000-character value, matching the bigKeySize sent in the request.
            jedis.set(key, String.join("", Collections.nCopies(20000, "y")));
        }
        JSONObject reply = EyeClient.admin().post("/monitor/eye/xcache",
                "{\"node\":\"" + REDIS + "\",\"kv\":\"" + key + "\",\"bigKeySize\":20000,\"bigKeyCount\":50}").json();
        assertEquals(REDIS, reply.getJSONArray("nodeList").getJSONObject(0).getString("node"));
        assertEquals(20000, reply.getString("commandData").length());
        JSONArray bigKeys = reply.getJSONObject("bigKeyAnalysisResult").getJSONArray("items");
        assertTrue(bigKeys.stream().anyMatch(k -> key.equals(((JSONObject) k).getString("key"))));
        // the big keys alone, with no key to look up
        JSONObject analysis = EyeClient.admin().post("/monitor/eye/xcache", "{\"node\":\"" + REDIS + "\",\"bigKeySize\":20000,\"bigKeyCount\":50}").json();
        assertTrue(analysis.getJSONObject("bigKeyAnalysisResult").getJSONArray("items").stream().anyMatch(k -> key.equals(((JSONObject) k).getString("key"))));
    }

    @Test
    void heldLocksAreListedAndCanBeTakenAway() throws Exception {
        String path = EyeClient.unique("/eyetest/lock-");
        // The lock is created under the current request context's account 1001, which the listing
        // reports as accountId; the context is set again before each later DLock use.
        RequestContext.create().setAccountId("1001");
        DLock held = DLock.create(path);
        assertTrue(held.tryLock());
        // A second handle on the same path cannot take the held lock.
        assertFalse(DLock.create(path).tryLock());

        EyeClient admin = EyeClient.admin();
        JSONObject listing = admin.post("/monitor/eye/dlock", "{}").json();
        JSONObject row = listing.getJSONArray("data").stream().map(r -> (JSONObject) r)
                .filter(r -> path.equals(r.getString("unLockPath"))).findFirst().orElse(null);
        assertEquals("1001", row.getString("accountId"));
        assertEquals("local", row.getString("tenantId"));
        // Filtering on another tenant leaves this lock out.
        assertTrue(admin.post("/monitor/eye/dlock", "{\"tenantId\":\"none\"}").json().getJSONArray("data").stream()
                .noneMatch(r -> path.equals(((JSONObject) r).getString("unLockPath"))));

        // unLockPath releases the held lock, so a fresh handle can then take it.
        admin.post("/monitor/eye/dlock", "{\"accountId\":\"1001\",\"unLockPath\":\"" + path + "\"}");
        RequestContext.create().setAccountId("1001");
        DLock other = DLock.create(path);
        assertTrue(other.tryLock());
        // clearPath removes the path from the lock information altogether.
        admin.post("/monitor/eye/dlock", "{\"accountId\":\"1001\",\"clearPath\":\"" + path + "\"}");
        RequestContext.create().setAccountId("1001");
        assertFalse(DLock.getAllLockInfo().containsKey(path));
    }

    @Test
    void tenantsStickToTheInstancesOfAnAppAndTheConsumersOfAQueue() throws Exception {
        String nodeKey = EyeClient.unique("sticky-") + "(127.0.0.2:1)";
        // Registers an instance in ZooKeeper that serves app eyetestapp and consumes message
        // queues.
        ClusterInstances.register(nodeKey, "{\"appName\":\"sticky\",\"appIds\":[\"eyetestapp\"],\"ip\":\"127.0.0.2\",\"mqConsumerRegister\":true}", false);
        try {
            EyeClient admin = EyeClient.admin();
            assertEquals("127.0.0.2", admin.get("/monitor/goldeye/stickysess/rpc?appId=eyetestapp").json().getJSONObject("data").getString("local"));
            // Leaving out appId gives code -1.
            assertEquals(-1, admin.get("/monitor/goldeye/stickysess/rpc").json().getIntValue("code"));
            JSONObject mq = admin.get("/monitor/goldeye/stickysess/mq?queue=" + EyeClient.unique("q")).json().getJSONObject("data");
            assertTrue(mq.getString("local").contains("127.0.0.2"));
        } finally {
            // The registered instance is removed by deleting its node under the cluster's runtime
            // path.
            ZKFactory.getZKClient(System.getProperty("configUrl")).delete().forPath(
                    ZKFactory.getZkRootPath(System.getProperty("configUrl")) + System.getProperty("clusterName") + "/runtime/monitor/nodes/" + nodeKey);
        }
    }
}
