/*
 * Registers gauges for this node's API request count, response time, slow-query totals and active
 * alarm counts. Each gauge callback first checks recordMap. If the key was stored less than the
 * limit interval ago (default 20 seconds, overridable by a system property), the cached value is
 * returned. Otherwise the callback queries the last 12 seconds and caches the fresh result. avgRt
 * and qps are derived from totalRequest and totalRt, so they reuse those cached inputs. Method
 * names, alarm levels and slow-query types all share the one map as keys.
 */
package kd.bos.eye.api.dashboard.metrics.commom;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryDaoImplFactory;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.log.LogQuery;
import kd.bos.eye.api.log.LogQueryFactory;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.instance.Instance;
import kd.bos.metric.MetricSystem;
import kd.bos.slowlog.SlowLogger;
import kd.bos.util.NetAddressUtils;
import kd.bos.util.StringUtils;

/**
 * api指标采集
 *
 */
public class ApiMetricsCollector {


    /**
     * 向前查询间隔时间（12秒）
     */
    private static int INTERVAL_SECONDS = 12;

    /**
     * 查询的最小间隔时间（20秒）
     */
    private static long LIMIT_INTERVAL_SECONDS = 20;

    /**
     * 设置查询最小的间隔秒（单位秒）
     */

    private static final String API_METRICS_LIMIT_INTERVAL = "gov.reporter.apimetric.interval";


    private static final String ALARM_COUNT_METRIC_ENABLE = "gov.reporter.alarmmetric.enable";

    /**
     * 存储上一次请求最新的指标值
     */
    private static ConcurrentHashMap<String, LastRecord> recordMap = new ConcurrentHashMap<>();

    /**
     * 慢查询类型(类型, SlowLogger-JDBC,SlowLogger-RPC之类)
     */
    private static final String SLOW_TYPE_KEY = "slowQueryType";

    private static final String SLOW_CLASS = "kd.bos.slowlog.SlowLogger";

    private static final String CLASS_NAME = "className";


    /**
     * The lambdas run whenever MetricSystem reads the gauges. The slow-query gauges read
     * SlowLogger totals directly rather than going through slowQueryCount.
     */
    public static void registerApiMetrics() {
        MetricSystem.registerGauge("kd.metrics.api.totalRequest", () -> totalRequest());
        MetricSystem.registerGauge("kd.metrics.api.totalRt", () -> totalRt());
        MetricSystem.registerGauge("kd.metrics.api.avgRt", () -> avgRt());
        MetricSystem.registerGauge("kd.metrics.api.qps", () -> qps());

        MetricSystem.registerGauge("kd.metrics.slowQuery.count.web", () -> SlowLogger.getTotal("WEB"));
        MetricSystem.registerGauge("kd.metrics.slowQuery.count.rpc", () -> SlowLogger.getTotal("RPC"));
        MetricSystem.registerGauge("kd.metrics.slowQuery.count.sql", () -> SlowLogger.getTotal("JDBC"));

        MetricSystem.registerGauge("kd.metrics.alarm.count.low", () -> alarmCount("LOW"));
        MetricSystem.registerGauge("kd.metrics.alarm.count.serious", () -> alarmCount("SERIOUS"));
        MetricSystem.registerGauge("kd.metrics.alarm.count.disaster", () -> alarmCount("DISASTER"));

    }


    /**
     * Sums requests for the local IP over the last 12 seconds through the DAO. The result is
     * rounded to a long and cached under the method name.
     */
    private static long totalRequest() {
        //key：方法名
        long data = 0;
        String key = "totalRequest";
        if (!isNeedQuery(key)) {
            data = recordMap.get(key).getVal();
            return data;
        }

        IQueryEsDao dao = IQueryDaoImplFactory.getQueryDaoImpl();


        Double total = dao.queryTotalRequest(createCondition());
        data = Math.round(total);
        // The cache stores the value as an int, while the method returns a long.
        recordMap.put(key, new LastRecord(System.currentTimeMillis(), (int) data));
        return data;
    }

    /**
     * 总的请求rt (毫秒)
     */
    private static long totalRt() {
        //key：方法名
        long data = 0;
        String key = "totalRt";
        if (!isNeedQuery(key)) {
            data = recordMap.get(key).getVal();
            return data;
        }

        IQueryEsDao dao = IQueryDaoImplFactory.getQueryDaoImpl();


        Double total = dao.queryTotalRt(createCondition());
        data = Math.round(total);
        recordMap.put(key, new LastRecord(System.currentTimeMillis(), (int) data));

        return data;
    }

    /**
     * 平均rt
     */
    private static long avgRt() {
        //key：方法名
        long data = 0;
        String key = "avgRt";
        if (!isNeedQuery(key)) {
            data = recordMap.get(key).getVal();
            return data;
        }


        // totalRequest and totalRt each consult their own cache entry, so the two inputs can come
        // from queries run at different times.
        long totalReq = totalRequest();
        // The zero check avoids an ArithmeticException. Long division truncates: 50 ms over 30
        // requests gives 1, and 600 ms over 30 requests gives 20.
        if (totalReq == 0) {
            data = 0;
        } else {
            data = totalRt() / totalReq;
        }
        recordMap.put(key, new LastRecord(System.currentTimeMillis(), (int) data));
        return data;

    }

    private static long qps() {
        //key：方法名
        long data = 0;
        String key = "qps";
        if (!isNeedQuery(key)) {
            data = recordMap.get(key).getVal();
            return data;
        }


        // Requests in the 12-second window divided by 12 with integer division: 30 requests give 2
        // (2.5 truncated), and fewer than 12 requests give 0.
        data = totalRequest() / INTERVAL_SECONDS;
        recordMap.put(key, new LastRecord(System.currentTimeMillis(), (int) data));

        return data;

    }

    /**
     * The window runs from 12 seconds ago to now and is filtered to this machine's IP.
     */
    private static ArmorCondition createCondition() {
        String ip = NetAddressUtils.getLocalIpAddress();
        ArmorCondition condition = new ArmorCondition();
        condition.setIp(ip);
        Calendar startTime = Calendar.getInstance();
        startTime.add(Calendar.SECOND, -INTERVAL_SECONDS);
        condition.setStart(startTime.getTime());
        condition.setEnd(new Date());
        return condition;
    }

    /**
     * 最近一个查询间隔内的慢查询数量
     */
    private static long slowQueryCount(String type) {
        if (!DBHelper.dbIsConfigured()) {
            //没有配置数据库之前,不查询日志记录
            return 0;
        }

        int count = 0;
        if (isNeedQuery(type)) {
            String ip = NetAddressUtils.getLocalIpAddress();
            Calendar startTime = Calendar.getInstance();
            startTime.add(Calendar.SECOND, -INTERVAL_SECONDS);
            Map<String, String> condition = new HashMap<>();
            // An empty type adds no type filter, so slow logs of every type for this IP are
            // counted.
            if (StringUtils.isNotEmpty(type)) {
                if ("web".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-WEB");
                } else if ("rpc".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-RPC");
                } else if ("sql".equals(type.toLowerCase(Locale.ENGLISH))) {
                    condition.put(SLOW_TYPE_KEY, "SlowLogger-JDBC");
                } else {
                    condition.put(SLOW_TYPE_KEY, type);
                }
            }
            if (StringUtils.isNotEmpty(ip)) {
                condition.put("ip", ip);
            }
            condition.put(CLASS_NAME, SLOW_CLASS);

            LogQuery query = LogQueryFactory.getLogQuery();
            count = query.countLogQuery(startTime.getTime(), new Date(), condition);
            recordMap.put(type, new LastRecord(System.currentTimeMillis(), count));
        } else {
            count = recordMap.get(type).getVal();
        }

        return count;
    }

    /**
     * Collection stays on unless the property is set to anything other than exactly "true".
     */
    private static boolean alarmCollectorEnable() {
        return "true".equals(System.getProperty(ALARM_COUNT_METRIC_ENABLE, "true"));
    }

    private static long alarmCount(String type) {
        // Returns 0 without touching the cache while no database is configured or collection is
        // switched off.
        if (!DBHelper.dbIsConfigured() || !alarmCollectorEnable()) {
            //没有配置数据库或已关闭告警指标采集时,不查询告警
            return 0;
        }

        //key：告警级别
        long data = 0;

        if (!isNeedQuery(type)) {
            data = recordMap.get(type).getVal();
            return data;
        }

        try {
            // Counts records in state ALARM for the given level whose fip equals this instance id.
            // Both values are inserted into the SQL text with String.format rather than passed as
            // parameters.
            String sql = "select count(*) as num from t_monitor_alarm_record where FSTATE = 'ALARM' and flevel ='%s' and fip = '%s'";
            String instanceId = Instance.getInstanceId();
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(String.format(sql, type, instanceId), Collections.EMPTY_LIST));
            List<Result> results = MetadataFactory.getStatement().executeQuery(dbRequest);
            data = Long.parseLong(results.get(0).getString("num"));
            recordMap.put(type, new LastRecord(System.currentTimeMillis(), (int) data));
        } catch (Exception e) {
            // 查询失败时忽略,返回0
        }
        return data;
    }

    /**
     * The interval property is read on every call, so a change takes effect without a restart.
     * With a limit of 20, a record stored at t=0 is reused at 19.9 s and refreshed at 20 s. Two
     * threads may both query at once, and the later put wins.
     */
    private static boolean isNeedQuery(String key) {
        LastRecord last = recordMap.get(key);
        long limit = Long.getLong(API_METRICS_LIMIT_INTERVAL, LIMIT_INTERVAL_SECONDS);
        long currentTime = System.currentTimeMillis();
        return last == null || currentTime - last.lastTimestamp >= limit * 1000;
    }

    /**
     * Pairs a value with the epoch-millisecond time of the query that produced it; callers replace
     * the entry rather than mutate it.
     */
    private static class LastRecord {

        private long lastTimestamp;
        private int val;

        public LastRecord(long lastTimestamp, int val) {
            this.lastTimestamp = lastTimestamp;
            this.val = val;
        }

        public long getLastTimestamp() {
            return lastTimestamp;
        }

        public void setLastTimestamp(long lastTimestamp) {
            this.lastTimestamp = lastTimestamp;
        }

        public int getVal() {
            return val;
        }

        public void setVal(int val) {
            this.val = val;
        }
    }


}
