/*
 * Keeps the app-health indicators, one row per metric. initIndicatorConfigs registers the metric
 * back ends and then, under a distributed lock, seeds any default indicator not yet stored.
 * getIndicatorConfigs reads every row into fresh maps, which the check and config handlers then
 * use or annotate. saveIndicatorConfig writes one metric's row through the select, update and
 * insert DBRequest. The lock guards only the seeding; saves from the handlers do not take it.
 */
package kd.bos.eye.api.appha.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.dashboard.metrics.MetricsDataExtensions;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 应用健康指标: the indicators of app health (t_monitor_health_indicator). Each is a metric of the
 * dashboard's metric back ends whose value for an app or instance must not exceed the indicator's
 * threshold, and whether it is checked.
 */
public class HealthIndicatorConfigHelper {
    private static final Log log = LogFactory.getLog(HealthIndicatorConfigHelper.class);

    /**
     * One lock path is shared by every node, so only the node holding it seeds the defaults at a
     * time.
     */
    private static final String LOCK_PATH = "/dlock/monitor/appha/indicatorConfigInit";

    /**
     * The indicators stored at start: average and highest CPU and heap load (%), and the average
     * response time of the API calls (ms).
     */
    private static final Object[][] DEFAULT_INDICATORS = {{"kd.metrics.cpu.avgLoad", 80}, {"kd.metrics.cpu.maxLoad", 95},
            {"kd.metrics.memory.avgLoad", 85}, {"kd.metrics.memory.maxLoad", 95}, {"kd.armor.average.rt.val", 3000}};

    /**
     * Makes the metric back ends reachable by name and stores the default indicators that are
     * missing. Without a storage database, or while another node stores them, nothing is stored; a
     * failure is logged, not thrown.
     */
    public static void initIndicatorConfigs() {
        // Registration happens before the database check, so the back ends can be found by name
        // even when no storage database is configured.
        MetricsDataExtensions.register();
        if (!DBHelper.dbIsConfigured()) {
            return;
        }
        try (DLock lock = DLock.create(LOCK_PATH)) {
            // tryLock does not wait, so a node that does not get the lock simply returns. The
            // try-with-resources closes the lock on every path, including exceptions.
            if (!lock.tryLock()) {
                return;
            }
            // Only missing metrics are inserted, so an existing row keeps its threshold and enable
            // flag. For example, if cpu.avgLoad is stored at 70 it stays at 70, while an absent
            // memory.maxLoad is inserted at 95 and enabled.
            Set<Object> stored = getIndicatorConfigs().stream().map(indicator -> indicator.get("metric")).collect(Collectors.toSet());
            for (Object[] indicator : DEFAULT_INDICATORS) {
                if (!stored.contains(indicator[0])) {
                    // The table holds Integers, so Number.doubleValue turns 80 into 80.0.
                    saveIndicatorConfig((String) indicator[0], ((Number) indicator[1]).doubleValue(), true);
                }
            }
        } catch (Exception e) {
            log.error("HealthIndicatorConfigHelper init indicators error", e);
        }
    }

    /**
     * The indicators by metric: {metric, threshold, enable}.
     */
    public static List<Map<String, Object>> getIndicatorConfigs() {
        DBRequest query = new DBRequest();
        // Ordering by fmetric keeps the list stable, so the check and the config reply see the
        // indicators in the same order on every call.
        query.setQueryRequest(new DBRequest.QueryRequest("select fmetric, fthreshold, fenable from t_monitor_health_indicator order by fmetric",
                Collections.emptyList()));
        List<Map<String, Object>> indicators = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(query)) {
            Map<String, Object> indicator = new LinkedHashMap<>(3);
            indicator.put("metric", row.getString("fmetric"));
            // A null or non-numeric fthreshold makes Double.parseDouble throw, which fails the
            // whole read.
            indicator.put("threshold", Double.parseDouble(row.getString("fthreshold")));
            // Only the column text "1" counts as enabled; any other value, including null, is
            // false.
            indicator.put("enable", "1".equals(row.getString("fenable")));
            indicators.add(indicator);
        }
        return indicators;
    }

    /**
     * Stores the indicator of the metric, in place of a former one.
     */
    public static void saveIndicatorConfig(String metric, double threshold, boolean enable) {
        // A new id is generated on every call, but the statement uses it only if it inserts a row.
        DBRequest save = new DBRequest();
        save.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_health_indicator where fmetric = ?",
                Collections.singletonList(metric)));
        // The update is matched by fmetric, so saving a metric that is already stored changes its
        // threshold and enable flag in place.
        save.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_health_indicator set fthreshold = ?, fenable = ? where fmetric = ?",
                Arrays.asList(threshold, enable, metric)));
        save.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_health_indicator (fid, fmetric, fthreshold, fenable) values (?, ?, ?, ?)",
                Arrays.asList(ID.genLongId(), metric, threshold, enable)));
        MetadataFactory.getStatement().execute(save);
    }
}
