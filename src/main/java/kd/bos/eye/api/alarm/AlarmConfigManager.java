/*
 * Keeps the cluster's alarm configurations in step. publish reads them all from the database and
 * writes them as one JSON list to the config centre, and a watch on that key replaces this node's
 * in-memory copy whenever it changes. registerEyeConfigService must run before publish, which uses
 * the service it stores.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;

import java.util.Collections;
import java.util.List;

import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.alarm.vo.AlarmConfig;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.government.metadata.db.DBHelper;

/**
 * The alarm configurations of the cluster, kept in the monitor DB and handed to every node
 * through the config centre (module alarmConfig, key alarmConfigs: the JSON list), where each
 * node's alarm task reads them.
 */
public class AlarmConfigManager {
    private static final String MODULE = "alarmConfig";
    private static final String CONFIGS_KEY = "alarmConfigs";

    private static volatile EyeConfigService eyeConfigService;
    /**
     * Empty until the watch delivers the key, so the alarm task checks nothing before then; the
     * list is swapped whole, never edited in place.
     */
    private static volatile List<AlarmConfig> alarmConfigs = Collections.emptyList();

    /**
     * Hands the stored configurations to the config centre and keeps this node's copy following it.
     */
    public static void registerEyeConfigService() {
        EyeConfigService service = new EyeConfigService(MODULE);
        eyeConfigService = service;
        // Only a node with a configured database can read the configurations to publish; other
        // nodes just follow the config centre.
        if (DBHelper.dbIsConfigured()) {
            publish();
        }
        service.watch((key, value) -> {
            if (CONFIGS_KEY.equals(key)) {
                // Replaces the reference in one step; volatile makes the new list visible to the
                // alarm task's thread.
                alarmConfigs = JSON.parseArray(value, AlarmConfig.class);
            }
        });
    }

    /**
     * Hands the stored configurations to every node, after a change.
     */
    public static void publish() {
        eyeConfigService.saveConfig(CONFIGS_KEY, JSON.toJSONString(AlarmConfigDbHelper.findAll()));
    }

    /**
     * This node's copy of the configurations.
     */
    public static List<AlarmConfig> getAlarmConfigs() {
        return alarmConfigs;
    }
}
