/*
 * Lists, for every database instance data source of this node, the prefixed tables in that
 * connection's own schema, and answers them all as one JSON reply. For each data source, handle0
 * opens a connection with the source's user and password and runs one information_schema query
 * with the escaped prefix. It then records either the count and table names or the error message
 * in that source's entry. A failure on one data source is logged and kept in its entry, so the
 * remaining sources are still read.
 */
package kd.bos.eye.api.temptable;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import kd.bos.db.datasource.DataSourceFactory;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.ksql.shell.KDDriverUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * The temporary tables that KSQL keeps in each database of this node's data sources: the tables of
 * the data source's own schema whose names start with the setting monitor.temptable.prefix
 * ("tk_"). Per data source: address, tenant, account id, count and table names, or the error met.
 */
public class TempTableHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(TempTableHandler.class);

    /**
     * The name prefix of the tables this handler reports.
     */
    protected String tablePrefix() {
        // Read on every call, so a changed system property applies from the next request on; being
        // protected, a subclass can override it.
        return System.getProperty("monitor.temptable.prefix", "tk_");
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> dataSources = new ArrayList<>();
        // Each array is read by position: 0 the JDBC URL, 1 the user, 2 the password, 3 the
        // tenant, 4 the account id.
        for (String[] dataSource : DataSourceFactory.getAllDBInstanceDataSource()) {
            Map<String, Object> entry = new HashMap<>(8);
            entry.put("address", dataSource[0].substring(dataSource[0].indexOf("://") + 3));
            entry.put("tenant", dataSource[3]);
            entry.put("accountId", dataSource[4]);
            Properties properties = new Properties();
            properties.setProperty("user", dataSource[1]);
            // A null password is sent as the empty string, because Properties, a Hashtable, throws
            // on a null value.
            properties.setProperty("password", dataSource[2] == null ? "" : dataSource[2]);
            try (Connection connection = KDDriverUtil.connect(dataSource[0], properties);
                 PreparedStatement statement = connection.prepareStatement(
                         "select table_name from information_schema.tables where table_schema = ? and lower(table_name) like ? escape '!' order by table_name")) {
                // the connection's own schema (PostgreSQL) or database (MySQL); the prefix taken literally
                statement.setString(1, connection.getSchema() != null ? connection.getSchema() : connection.getCatalog());
                // Lower-cases the prefix to match lower(table_name), then puts the declared escape
                // '!' before each '!', '_' and '%', so those characters in the prefix match only
                // themselves; e.g. "tk_" becomes "tk!_%".
                statement.setString(2, tablePrefix().toLowerCase().replaceAll("([!_%])", "!$1") + "%");
                List<String> tables = new ArrayList<>();
                try (ResultSet rs = statement.executeQuery()) {
                    while (rs.next()) {
                        tables.add(rs.getString(1));
                    }
                }
                // count and tables are set only after the query has fully succeeded, so an entry
                // has either these two keys or error, never both.
                entry.put("count", tables.size());
                entry.put("tables", tables);
            } catch (Exception e) {
                log.warn("reading temporary tables of " + entry.get("address") + " failed", e);
                // The message of the exception is stored as it is and may be null; the stack trace
                // goes only to the log.
                entry.put("error", e.getMessage());
            }
            dataSources.add(entry);
        }
        // The reply is code 0 even when every data source failed; per-source failures are only
        // visible in the entries.
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(dataSources);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
