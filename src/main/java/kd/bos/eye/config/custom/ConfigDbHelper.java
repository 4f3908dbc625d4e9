/*
 * Runs one parameterised select through the metadata statement and returns the first row's value.
 * It falls back to the default when there is no DB or no row.
 */
package kd.bos.eye.config.custom;

import java.util.Collections;
import java.util.List;

import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;

/**
 * Reads the custom configs kept in the monitor DB (t_monitor_custom_config).
 */
public class ConfigDbHelper {

    /**
     * The stored value of the key, or defaultValue when no DB is configured or the key is not stored.
     */
    public static String getValueByKey(String key, String defaultValue) {
        // Without a configured DB no query is attempted.
        if (!DBHelper.dbIsConfigured()) {
            return defaultValue;
        }
        DBRequest request = new DBRequest();
        // The key is bound as a query parameter, not joined into the SQL text.
        request.setQueryRequest(new DBRequest.QueryRequest("select fvalue from t_monitor_custom_config where fkey = ?",
                Collections.singletonList(key)));
        List<Result> rows = MetadataFactory.getStatement().executeQuery(request);
        // Only the first row is used when a key is stored more than once.
        return rows.isEmpty() ? defaultValue : rows.get(0).getString("fvalue");
    }
}
