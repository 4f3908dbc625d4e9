/*
 * Keeps the monitor's storage database settings in step on every node. initDbConfig starts
 * watching the storage key. saveConfig applies a config locally before pushing it, and the other
 * nodes apply it when their watch fires. applyLocal writes the fields as monitor.db.* system
 * properties and marks isDBConfigured true. updateLocalpropAndDelZK drops the cluster settings
 * that were read from the old database.
 */
package kd.bos.eye.api.config.manager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBType;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;

/**
 * The monitor's storage database. A saved config is kept in the config centre and applied on
 * every node to the local settings that DBHelper reads (monitor.db.*); isDBConfigured tells
 * whether one is configured.
 */
public class DbConfigManager {
    private static final String STORAGE_KEY = "storage";
    private static final EyeConfigService EYE_CONFIG_SERVICE = new EyeConfigService("dbConfig");

    public static void initDbConfig() {
        EYE_CONFIG_SERVICE.watch((key, json) -> {
            if (STORAGE_KEY.equals(key)) {
                applyLocal(JSON.parseObject(json));
            }
        });
        // Records the state found at start-up; applyLocal later sets it to true when a config is
        // applied.
        System.setProperty("isDBConfigured", String.valueOf(DBHelper.dbIsConfigured()));
    }

    /**
     * Saves the config (its password encoded) for every node.
     */
    public static void saveConfig(DBConfig config) {
        String json = JSON.toJSONString(config);
        // The config goes through JSON here as well, so the local apply reads the same fields that
        // are pushed.
        applyLocal(JSON.parseObject(json));
        EYE_CONFIG_SERVICE.saveConfig(STORAGE_KEY, json);
    }

    /**
     * The storage database moves: the settings that mirror the old database's tables are dropped
     * from every node and from the config centre.
     */
    public static void updateLocalpropAndDelZK() {
        // Each clear skips a manager whose service is still null, so this works before those
        // managers register.
        ClusterConfigs.clear(GovernConfigManager.getEyeConfigService());
        ClusterConfigs.clear(RpcConfigManager.getEyeConfigService());
        ClusterConfigs.clear(UnifiedConfigManager.getEyeConfigService());
    }

    private static void applyLocal(JSONObject config) {
        // The numeric dbType is mapped through DBType and stored by its name.
        System.setProperty("monitor.db.type", DBType.valueOf(config.getIntValue("dbType")).name());
        System.setProperty("monitor.db.ip", config.getString("ip"));
        System.setProperty("monitor.db.port", config.getString("port"));
        System.setProperty("monitor.db.name", config.getString("dbName"));
        System.setProperty("monitor.db.user", config.getString("userName"));
        System.setProperty("monitor.db.password", config.getString("password"));
        // A missing schema becomes an empty string, since a property value may not be null.
        System.setProperty("monitor.db.schema", config.getString("schema") == null ? "" : config.getString("schema"));
        // Set after every field has been written.
        System.setProperty("isDBConfigured", "true");
    }
}
