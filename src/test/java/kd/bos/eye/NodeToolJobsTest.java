/*
 * Checks the node tool endpoints against objects the test creates in this same JVM. A named thread
 * pool, a registered Guava cache and a config row are set up here, then read or changed over HTTP,
 * and the results are checked on the objects themselves. Changes that reach the program
 * asynchronously are polled with await. Every change to shared config is undone in a finally
 * block, so other tests keep the restored values.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.Supplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.cache.LocalCacheRegistry;
import kd.bos.eye.api.thread.ThreadDumpParamHook;
import kd.bos.eye.api.thread.timeout.service.EyeThreadTimeoutService;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.govern.timeout.ThreadTimeoutManager;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;

/**
 * Thread pools, top, the class histogram and local caches of the node, and the start-up hooks.
 */
class NodeToolJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 seconds, then asserts one last time so a
     * timeout fails the test.
     */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.get(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.get());
    }

    /**
     * Finds the entry whose "name" matches, or returns null. It serves for both the pool list and
     * the cache list.
     */
    private static JSONObject pool(JSONArray pools, String name) {
        return pools.stream().map(JSONObject.class::cast).filter(p -> name.equals(p.getString("name"))).findFirst().orElse(null);
    }

    @Test
    void threadPoolsAreListedAndSetWithinTheLimits() throws Exception {
        String name = EyeClient.unique("pool-");
        ThreadPool threadPool = ThreadPools.newCachedThreadPool(name, 1, 2);
        CountDownLatch done = new CountDownLatch(1);
        // The task counts down inside its own run, so the pool may record the completion later.
        // The completed count is therefore awaited below.
        threadPool.execute(done::countDown);
        done.await();
        EyeClient admin = EyeClient.admin();
        String port = System.getProperty("EYE_HTTP_PORT");
        // The completed count is awaited before listing, so the listing must report 1.
        await(() -> threadPool.getCompletedTaskCount() == 1);
        JSONObject listed = pool(admin.get("/monitor/eye/threadpool/getThreadPool").json().getJSONArray("data"), name);
        // The listing reports maxSize 2, taken from the last argument given when the pool was
        // created.
        assertEquals(2, listed.getIntValue("maxSize"));
        assertEquals(1, listed.getIntValue("completedTaskCount"));

        JSONObject set = admin.post("/monitor/eye/threadpool/setThreadPool",
                "{\"name\":\"" + name + "\",\"maxSize\":5,\"overflow\":1,\"taskTypeQueueSize\":50}").json();
        assertEquals(0, set.getIntValue("code"));
        assertEquals(5, threadPool.getMaxSize());
        assertEquals(50, threadPool.getTaskTypeQueueSize());
        // An overflow one above the current threshold rejects the whole request, so maxSize stays
        // 5 and the 3 is not applied.
        JSONObject over = admin.post("/monitor/eye/threadpool/setThreadPool",
                "{\"name\":\"" + name + "\",\"maxSize\":3,\"overflow\":" + (ThreadPoolStrategyImpl.getOverflowThreshold() + 1) + "}").json();
        assertEquals(-1, over.getIntValue("code"));
        assertEquals(5, threadPool.getMaxSize());

        // The proxy endpoints reach a node by ip and monitorPort. Here that node is this one, so
        // the overflow of 1 set earlier is visible.
        JSONArray remote = admin.get("/monitor/eye/threadpool/proxyGetThreadPool?ip=127.0.0.1&monitorPort=" + port).json().getJSONArray("data");
        assertEquals(1, pool(remote, name).getIntValue("overflow"));
        JSONObject remoteSet = admin.post("/monitor/eye/threadpool/proxySetThreadPool",
                "{\"ip\":\"127.0.0.1\",\"monitorPort\":\"" + port + "\",\"name\":\"" + name + "\",\"maxSize\":4}").json();
        assertEquals(0, remoteSet.getIntValue("code"));
        // A proxy set changes this JVM's pool directly.
        assertEquals(4, threadPool.getMaxSize());
        // A different ip gives code -1.
        assertEquals(-1, admin.get("/monitor/eye/threadpool/proxyGetThreadPool?ip=10.254.0.9&monitorPort=" + port).json().getIntValue("code"));
    }

    @Test
    void topHistogramAndLocalCachesOfTheNode() throws Exception {
        EyeClient admin = EyeClient.admin();
        // The output of top is checked only for its "PID" column header.
        assertTrue(admin.get("/monitor/goldeye/topCommand").json().getString("data").contains("PID"));
        // The cluster form returns one entry per node, each with its ip and the output.
        JSONObject node = admin.get("/monitor/goldeye/topCommandToCluster").json().getJSONArray("data").getJSONObject(0);
        assertEquals("127.0.0.1", node.getString("ip"));
        assertTrue(node.getString("data").contains("PID"));

        JSONArray histogram = admin.get("/monitor/goldeye/meminfo?size=5").json().getJSONArray("data");
        assertEquals(5, histogram.size());
        // The rows are numbered from 1 and ordered by bytes, largest first, so the first row is at
        // least as large as the fifth.
        assertEquals(1, histogram.getJSONObject(0).getIntValue("num"));
        assertTrue(histogram.getJSONObject(0).getLongValue("bytes") >= histogram.getJSONObject(4).getLongValue("bytes"));

        String name = EyeClient.unique("cache-");
        // recordStats is needed, otherwise the hit and miss counts stay at zero.
        Cache<String, String> cache = CacheBuilder.newBuilder().recordStats().build();
        LocalCacheRegistry.register(name, cache);
        cache.put("a", "1");
        cache.put("b", "2");
        cache.getIfPresent("a");
        // The lookup of "a" counts as one hit and the lookup of "c" as one miss, while size stays
        // 2.
        cache.getIfPresent("c");
        JSONObject info = pool(admin.get("/monitor/goldeye/localcacheinfo").json().getJSONArray("data"), name);
        assertEquals(2, info.getIntValue("size"));
        assertEquals(1, info.getIntValue("hitCount"));
        assertEquals(1, info.getIntValue("missCount"));
        assertEquals(0, admin.post("/monitor/eye/clearAllLocalCache", "{}").json().getIntValue("code"));
        assertEquals(0, cache.size());
    }

    @Test
    void theStartUpHooksFollowTheConfig() throws Exception {
        // Start-up has installed EyeThreadTimeoutService as the timeout service.
        assertTrue(ThreadTimeoutManager.getThreadTimeoutService() instanceof EyeThreadTimeoutService);
        String key = EyeClient.unique("eye.test.timeout.");
        DBRequest insert = new DBRequest();
        insert.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_custom_config (fid, fkey, fvalue) values (?, ?, ?)",
                Arrays.asList(System.nanoTime(), key, "30000")));
        MetadataFactory.getStatement().executeInsert(insert);
        try {
            assertEquals("30000", ThreadTimeoutManager.getThreadTimeoutService().getConfig(key));
        } finally {
            DBRequest delete = new DBRequest();
            delete.setDeleteRequest(new DBRequest.DeleteRequest("delete from t_monitor_custom_config where fkey = ?", Arrays.asList(key)));
            MetadataFactory.getStatement().executeDelete(delete);
        }

        EyeClient admin = EyeClient.admin();
        // requestType 2 saves both keys at once. The hooks pick up the change asynchronously, so
        // the values are awaited.
        String save = "{\"requestType\":2,\"configs\":{\"monitor.threaddump.termination.showtime\":\"%s\",\"priority.threadpool.overflow.max\":\"%s\"}}";
        admin.post("/monitor/eye/unifiedconfig", String.format(save, "7", "40"));
        try {
            await(() -> "7".equals(ThreadDumpParamHook.getValue("monitor.threaddump.termination.showtime")));
            await(() -> ThreadPoolStrategyImpl.getOverflowThreshold() == 40);
        } finally {
            // The values 60 and 200 are saved back even if a wait fails. The threshold is then
            // awaited so later tests see it at 200.
            admin.post("/monitor/eye/unifiedconfig", String.format(save, "60", "200"));
        }
        await(() -> ThreadPoolStrategyImpl.getOverflowThreshold() == 200);
    }
}
