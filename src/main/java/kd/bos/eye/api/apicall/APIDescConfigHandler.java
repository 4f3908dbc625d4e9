/*
 * Serves and edits the API descriptions kept in t_monitor_api_desc. With requestType "2" it first
 * saves the description of one api, then records the edit in the op log. In every case it then
 * reads the rows back and returns them as a list of {api, description} maps sorted by api. The
 * list holds only that api when one is given, and every row otherwise.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The descriptions of the APIs (t_monitor_api_desc): the list {api, description} (optional filter
 * api), or with requestType 2 the description of one api saved (an op-log entry).
 */
public class APIDescConfigHandler extends AbstractApiHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        String api = param(params, "api");
        if ("2".equals(param(params, "requestType"))) {
            String description = param(params, "description");
            DBRequest save = new DBRequest();
            // The select by fapi, the update and the insert are handed to the statement together
            // in one DBRequest. The lookup reads api through required, while the update and insert
            // use the value read above.
            save.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_api_desc where fapi = ?",
                    Collections.singletonList(required(params, "api"))));
            save.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_api_desc set fdescription = ?, fupdatetime = ? where fapi = ?",
                    Arrays.asList(description, LocalDateTime.now(), api)));
            save.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_api_desc (fid, fapi, fdescription, fupdatetime) values (?, ?, ?, ?)",
                    Arrays.asList(ID.genLongId(), api, description, LocalDateTime.now())));
            // The save runs before the query below, so the list that is returned already shows the
            // new description.
            MetadataFactory.getStatement().execute(save);
            // The op-log entry names the api that was edited and runs only after the statement has
            // executed.
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("APIDescConfigHandler_0", "API描述"), api);
        }
        DBRequest query = new DBRequest();
        // With no api there is no where clause and an empty bind list, so every description comes
        // back. After a save, api is set, so the reply holds just that one row.
        query.setQueryRequest(new DBRequest.QueryRequest("select fapi, fdescription from t_monitor_api_desc"
                + (api == null ? "" : " where fapi = ?") + " order by fapi",
                api == null ? Collections.emptyList() : Collections.singletonList(api)));
        List<Map<String, String>> list = new ArrayList<>();
        for (Result row : MetadataFactory.getStatement().executeQuery(query)) {
            // LinkedHashMap keeps api before description in the JSON of each item.
            Map<String, String> item = new LinkedHashMap<>(2);
            item.put("api", row.getString("fapi"));
            item.put("description", row.getString("fdescription"));
            list.add(item);
        }
        return list;
    }
}
