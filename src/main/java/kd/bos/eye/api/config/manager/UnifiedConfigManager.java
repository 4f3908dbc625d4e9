/*
 * At start-up, inserts a row for every declared config missing from t_monitor_custom_config, then
 * loads all rows into system properties and watches the module. getValue reads a config on this
 * node, taking the property first and otherwise the declared default.
 */
package kd.bos.eye.api.config.manager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.db.DB;
import kd.bos.eye.config.custom.ConfigInfo;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.config.custom.DefaultConfig;
import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The unified (custom) configs of DefaultConfig, kept in t_monitor_custom_config and held by every
 * node as system properties. Missing configs are stored with their defaults at start.
 */
public class UnifiedConfigManager {
    private static volatile EyeConfigService eyeConfigService;

    public static void registerEyeConfigService() {
        // Seeding needs the database; without one, only the property loading and watch below take
        // place.
        if (DBHelper.dbIsConfigured()) {
            DBRequest query = new DBRequest();
            query.setQueryRequest(new DBRequest.QueryRequest("select fkey from t_monitor_custom_config", Collections.emptyList()));
            // Fetches the existing keys once. Each declared config then costs at most one insert,
            // and stored values are never overwritten by defaults.
            Set<String> stored = MetadataFactory.getStatement().executeQuery(query).stream().map(r -> r.getString("fkey")).collect(Collectors.toSet());
            for (ConfigInfo config : DefaultConfig.DEFAULT_CONFIG_LIST) {
                if (!stored.contains(config.getKey())) {
                    DBRequest insert = new DBRequest();
                    insert.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_custom_config "
                            + "(fid, fkey, fvalue, fmodule, ftype, fdescription) values (?, ?, ?, ?, ?, ?)",
                            Arrays.asList(DB.genLongId("t_monitor_custom_config"), config.getKey(), config.getValue(),
                                    config.getModule().name(), config.getType(), config.getDescription())));
                    MetadataFactory.getStatement().executeInsert(insert);
                }
            }
        }
        // Runs after seeding, so the new rows load with their defaults. The query has no cluster
        // filter, so every row in the table is loaded.
        eyeConfigService = ClusterConfigs.register("unifiedConfig", "select fkey, fvalue from t_monitor_custom_config", Collections.emptyList());
    }

    public static EyeConfigService getEyeConfigService() {
        return eyeConfigService;
    }

    /**
     * The key's stored or pushed value (a system property), else its default in the module; null
     * for a key of neither.
     */
    public static String getValue(ConfigModule module, String key) {
        // Any system property with this name wins, whichever module it was set for.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        for (ConfigInfo info : DefaultConfig.DEFAULT_CONFIG_LIST) {
            // Module and key must both match. For example, a key declared only under another
            // module returns null here unless it is set as a property.
            if (info.getModule() == module && info.getKey().equals(key)) {
                return info.getValue();
            }
        }
        return null;
    }
}
