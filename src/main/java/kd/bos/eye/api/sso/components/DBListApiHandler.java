/*
 * Builds a JSON list of database descriptions: one entry for the monitor's own storage database
 * when DBHelper has a config, then one for each MonitorDB that Utils reads from the data sources.
 * Each entry is a map with role, type, address, dbName and user; business entries add tenant and
 * accountId. The business database name is found by matching the data-source list on account id
 * and address.
 */
package kd.bos.eye.api.sso.components;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.DBType;
import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.eye.api.dbmonitor.commons.MonitorDB;
import kd.bos.eye.api.dbmonitor.commons.Utils;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.util.JSONUtils;

/**
 * The databases the cluster uses: the monitor's storage database and the business databases of
 * this node's data sources, without passwords.
 */
public class DBListApiHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, String>> dbs = new ArrayList<>();
        DBConfig storage = DBHelper.getDbConfig();
        if (storage != null) {
            // The address joins ip and port with a colon.
            dbs.add(entry("storage", DBType.valueOf(storage.getDbType()).name(), storage.getIp() + ":" + storage.getPort(),
                    storage.getDbName(), storage.getUserName()));
        }
        for (MonitorDB db : Utils.getDBInfosFromDataSource()) {
            Map<String, String> business = entry("business", db.getType(), db.getAddress(), database(db), db.getAccount());
            business.put("tenant", db.getTenant());
            business.put("accountId", db.getAccountId());
            dbs.add(business);
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(dbs);
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * The database of the data source (the instance its URL ends with), not the system database
     * the monitor reads it through.
     */
    private static String database(MonitorDB db) {
        for (String[] dataSource : DataSourceFactory.getAllDBInstanceDataSource()) {
            if (dataSource[4].equals(db.getAccountId()) && dataSource[0].contains("//" + db.getAddress() + "/")) {
                return dataSource[0].substring(dataSource[0].lastIndexOf('/') + 1);
            }
        }
        // When no data source matches, dbName in the entry is null.
        return null;
    }

    private static Map<String, String> entry(String role, String type, String address, String dbName, String user) {
        Map<String, String> entry = new HashMap<>(8);
        entry.put("role", role);
        entry.put("type", type);
        entry.put("address", address);
        entry.put("dbName", dbName);
        entry.put("user", user);
        return entry;
    }
}
