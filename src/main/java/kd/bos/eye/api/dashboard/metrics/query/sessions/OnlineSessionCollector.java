/*
 * Publishes online-session gauges for total, web and mobile counts, but only on the node elected
 * master of OnlineSessionCollectElect. start joins the election; gaining mastership registers the
 * gauges and losing it removes them. Each gauge read goes through collect, which sums per-account
 * counters from the distributed cache and keeps the result in recordMap for two seconds per cache
 * key. Setting the system property monitor.onlinesession.collect.enable to false makes every read
 * return 0. collectFromDb computes comparable counts by grouping open sessions in each account's
 * session history table.
 */
package kd.bos.eye.api.dashboard.metrics.query.sessions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.ElectorListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metric.MetricSystem;

/**
 * 在线会话收集器，从缓存中收集数据
 */
public class OnlineSessionCollector {


    private static final Log logger = LogFactory.getLog(OnlineSessionCollector.class);

    /**
     * key: 在线数缓存键, value: Last collect record
     */
    private static ConcurrentHashMap<String, LastRecord> recordMap = new ConcurrentHashMap<>();
    /**
     * 收集时间间隔限制
     */
    private static long LIMIT_INTERVAL_SECONDS = 2;
    /**
     * 在线会话总计数指标名
     */
    private static final String TOTAL_NAME = "kd.metrics.onlineSession.total";

    /**
     * Web在线会话计数指标名
     */
    private static final String WEB_NAME = "kd.metrics.onlineSession.web";

    /**
     * 移动端在线会话计数指标名
     */
    private static final String MOBILE_NAME = "kd.metrics.onlineSession.mobile";

    /**
     * 是否开启指标收集，默认开启
     */
    private static final String COLLECT_ENABLE = "monitor.onlinesession.collect.enable";

    /**
     * Cache key prefixes. Each account's counter lives under the prefix plus "_" plus the account
     * id, for example svc:login:onlineUserNum:web_ followed by that id.
     */
    public static final String ONLINE_NUM_ANY = "svc:login:onlineUserNum:any";
    public static final String ONLINE_NUM_WEB = "svc:login:onlineUserNum:web";
    public static final String ONLINE_NUM_MOBILE = "svc:login:onlineUserNum:mobile";

    private static final DistributeSessionlessCache CACHE = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");

    /**
     * Joins the election. The gauges exist only while this node holds mastership, and they are
     * removed again when the listener is told mastership was lost.
     */
    public static void start() {
        Elector elector = ElectFactory.getElector(
                "OnlineSessionCollectElect");
        elector.registerListener(new ElectorListener() {

            @Override
            public void notifyLostMaster() {
                removeGauge(TOTAL_NAME);
                removeGauge(WEB_NAME);
                removeGauge(MOBILE_NAME);
            }

            @Override
            public void notifyMaster() {
                registerOnlineMetrics();
            }

        });
        elector.start();
    }

    /**
     * 注册当前在线人数相关gauge计数
     */
    public static void registerOnlineMetrics() {
        // Gauges are pulled. Each read of a gauge calls collect with the matching cache key
        // prefix, not the metric name.
        MetricSystem.registerGauge(TOTAL_NAME, () -> collect(ONLINE_NUM_ANY));
        MetricSystem.registerGauge(WEB_NAME, () -> collect(ONLINE_NUM_WEB));
        MetricSystem.registerGauge(MOBILE_NAME, () -> collect(ONLINE_NUM_MOBILE));
    }

    private static int collectFromDb(String onlineType) {
        // Counts sessions with no logout time, grouped by client type, within one account's sys
        // database.
        String sql = "select fclient, count(*) as num from t_bas_session_history where flogouttime is null group by fclient";
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        Map<String, Integer> countMap = new HashMap<>(3);
        for (Account account : accounts) {
            // Each query runs inside that account's request context. try-with-resources closes the
            // context before the next account is processed.
            RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
            try (AutoCloseable requestContext = rc.setupThreadRequestContext()) {
                DB.query(DBRoute.of("sys"), sql, new Object[]{}, rs -> {
                    while (rs.next()) {
                        String client = rs.getString("fclient");
                        int num = Integer.parseInt(rs.getString("num"));
                        // Adds each row to the running sum for its client value and also to
                        // "total" across all accounts. onlineType is therefore matched against
                        // fclient values or the key "total".
                        countMap.compute(client, (k, v) -> v == null ? num : v + num);
                        countMap.compute("total", (k, v) -> v == null ? num : v + num);
                    }
                    return null;
                });
            } catch (Exception e) {
                // A failing account is logged and skipped, so the sum covers only the accounts
                // that answered.
                logger.info("Collect metrics of onlineSession count from DB. Error: ", e);
            }
        }
        // A type absent from every account gives 0 rather than null.
        return countMap.get(onlineType) == null ? 0 : countMap.get(onlineType);
    }

    /**
     * 从缓存中汇总当前环境所有账套的在线会话计数
     *
     * @param onlineType 在线数缓存键前缀
     */
    private static int collectFromCache(String onlineType) {
        List<Account> accounts = AccountUtils.getAllAccountsOfCurrentEnv();
        int count = 0;
        for (Account account : accounts) {
            String key = onlineType + "_" + account.getAccountId();
            Object val = CACHE.get(key);
            // Missing entries and the string "null" count as zero. Any other non-numeric value
            // makes Integer.parseInt throw. Example: counters 5 and 3 on two accounts give 8.
            if (val == null || "null".equals(val)) {
                continue;
            }
            count += Integer.parseInt(String.valueOf(val));
        }
        return count;
    }

    private static int collect(String key) {
        // Only the exact value "false" disables collection. The gauges then read 0 without
        // touching the cache.
        if ("false".equals(System.getProperty(COLLECT_ENABLE, "true"))) {
            return 0;
        }
        long currentTime = System.currentTimeMillis();
        LastRecord last = recordMap.get(key);
        // Refreshes when no record exists or at least 2000 ms have passed. Example: after a
        // refresh at t=1000, a read at t=2500 gets the cached value and a read at t=3000
        // refreshes.
        boolean needFromCache = last == null || currentTime - last.getLastTimestamp() >= (LIMIT_INTERVAL_SECONDS * 1000);
        int val = needFromCache ? collectFromCache(key) : last.getVal();

        if (needFromCache) {
            // Only fresh reads reset the timestamp, so cached reads do not extend the two-second
            // window.
            recordMap.put(key, new LastRecord(currentTime, val));
        }
        return val;
    }

    private static void removeGauge(String name) {
        recordMap.remove(name);
        // Logs only when MetricSystem reports that the gauge was present and removed.
        if (MetricSystem.remove(name)) {
            logger.info(
                    "OnlineSessionCollectElect notifyLostMaster:The metrics name {} has been remove.",
                    name);
        }
    }


    /**
     * 上次收集记录
     */
    private static class LastRecord {

        /**
         * Epoch milliseconds of the cache read that produced val.
         */
        private long lastTimestamp;
        private int val;

        public LastRecord(long lastTimestamp, int val) {
            this.lastTimestamp = lastTimestamp;
            this.val = val;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }

        public long getLastTimestamp() {
            return lastTimestamp;
        }

        public void setLastTimestamp(long lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
        }
    }
}
