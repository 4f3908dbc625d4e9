package kd.bos.government.metadata.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.google.common.io.ByteStreams;

/**
 * Stand-in for the host's kd.bos.government.metadata.db.TableInit: creates the monitor's tables,
 * as the program's schema file monitor-schema.sql (on the classpath) lists them.
 */
public class TableInit {

    public static void initMonitorTable(DBConfig config) throws SQLException, IOException {
        String script;
        try (InputStream in = TableInit.class.getResourceAsStream("/monitor-schema.sql")) {
            script = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
        try (Connection connection = DBHelper.getDBConnection(config); Statement statement = connection.createStatement()) {
            for (String sql : script.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
