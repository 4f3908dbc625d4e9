/*
 * Reads stored health checks back from t_monitor_health_check, optionally for one app, ordered by
 * app name and then instance id. The fresult JSON of each row is parsed back into a map. The reply
 * therefore has the shape AppHealthCheckHandler returned when it made each check.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.util.JSONUtils;

/**
 * The latest health check of each app and instance checked (optional filter appName), as
 * AppHealthCheckHandler answered it.
 */
public class AppHealthQueryHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws IOException {
        String appName = param(params, "appName");
        DBRequest query = new DBRequest();
        // Without appName there is no where clause and an empty bind list. With it there is one
        // bind parameter, and an empty appName matches checks that were stored with no app.
        query.setQueryRequest(new DBRequest.QueryRequest("select fresult from t_monitor_health_check"
                + (appName == null ? "" : " where fappname = ?") + " order by fappname, finstanceid",
                appName == null ? Collections.emptyList() : Collections.singletonList(appName)));
        List<Object> checks = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(query)) {
            // Only the stored JSON is read, so the status and checkTime come from inside it rather
            // than from the table's own columns.
            checks.add(JSONUtils.cast(row.getString("fresult"), Map.class));
        }
        return checks;
    }
}
