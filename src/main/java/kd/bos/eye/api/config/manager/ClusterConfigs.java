/*
 * Shared by the govern, RPC and unified config managers. register seeds system properties from the
 * database and then watches the module, so later pushes overwrite them. clear undoes both the
 * properties and the stored keys.
 */
package kd.bos.eye.api.config.manager;

import java.util.List;

import kd.bos.eye.config.service.EyeConfigService;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;

/**
 * A module of settings that the monitor DB keeps and the config centre pushes to every node:
 * each node holds the values as system properties, which the platform reads.
 */
final class ClusterConfigs {

    private ClusterConfigs() {
    }

    /**
     * Loads the stored values (the query selects them as fkey, fvalue) into system properties and
     * keeps each property following the module's keys in the config centre.
     */
    static EyeConfigService register(String module, String selectSql, List<?> params) {
        // Without a monitor database the seeding is skipped, but the watch is still set up.
        if (DBHelper.dbIsConfigured()) {
            DBRequest request = new DBRequest();
            request.setQueryRequest(new DBRequest.QueryRequest(selectSql, params));
            for (Result row : MetadataFactory.getStatement().executeQuery(request)) {
                // Rows with a null value are skipped, because System.setProperty rejects a null
                // value.
                if (row.getString("fvalue") != null) {
                    System.setProperty(row.getString("fkey"), row.getString("fvalue"));
                }
            }
        }
        EyeConfigService service = new EyeConfigService(module);
        // Every key of the module, whatever its name, becomes a property holding the pushed value.
        service.watch(System::setProperty);
        return service;
    }

    /**
     * Forgets the module: its properties are cleared and its keys removed from the config centre.
     */
    static void clear(EyeConfigService service) {
        if (service != null) {
            // Properties are cleared before deleteAll, while getAllConfig still lists the keys.
            service.getAllConfig().keySet().forEach(System::clearProperty);
            service.deleteAll();
        }
    }
}
