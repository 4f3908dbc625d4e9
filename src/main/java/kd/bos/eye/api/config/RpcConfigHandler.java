/*
 * Answers each request with the RPC settings stored for this cluster, after first saving the
 * changed ones when the body asks for it. When no monitor database is configured, it returns only
 * enable=false and neither reads nor writes. A save compares each posted value with the config
 * centre's copy. It writes the changed rows to t_monitor_rpc_config, then pushes each key to the
 * config centre, which nodes follow as system properties through RpcConfigManager. Any failure
 * becomes code -1 with the message, and a JSON reply is written in every case.
 */
package kd.bos.eye.api.config;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.config.manager.RpcConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.Result;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * RPC配置处理器，存储库配置后生效: the RPC settings of this cluster. POST JSON {requestType,
 * configs: {key: value}}; requestType 2 saves the changed keys (DB first, then the config centre).
 */
public class RpcConfigHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log log = LogFactory.getLog(RpcConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            if (!DBHelper.dbIsConfigured()) {
                returnMap.put("enable", "false");
            } else {
                JSONObject params = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
                // A missing body counts as a read. A body without requestType gives 0, and any
                // value other than 2 also just reads.
                int requestType = params == null ? 1 : params.getIntValue("requestType");
                if (requestType == 2) {
                    save(params.getJSONObject("configs"));
                    // The op log is written only after save returns; a save that throws skips it,
                    // and the reply carries the error instead.
                    OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("RpcConfigHandler_2", "RPC配置"), LangRes.get("RpcConfigHandler_3", "修改RPC配置"));
                }
                // Reads back from the table rather than echoing the request, so the reply shows
                // what is stored, including rows saved earlier. A cluster with no rows gets an
                // empty map.
                DBRequest dbRequest = new DBRequest();
                dbRequest.setQueryRequest(new DBRequest.QueryRequest("select frpckey, frpcvalue from t_monitor_rpc_config where fclustername = ?",
                        Collections.singletonList(Instance.getClusterName())));
                Map<String, String> configs = new HashMap<>();
                for (Result row : MetadataFactory.getStatement().executeQuery(dbRequest)) {
                    configs.put(row.getString("frpckey"), row.getString("frpcvalue"));
                }
                returnMap.put("rpcConfigInfo", configs);
            }
            response.setCode(0);
            response.setData(returnMap);
        } catch (Exception e) {
            log.error("RpcConfigHandler handle0 exception", e);
            response.setCode(-1);
            response.setMsg(LangRes.get("RpcConfigHandler_1", "查询异常，异常信息：{0}", e.getMessage()));
        }
        // Outside the try, so both the success reply and the error reply are sent.
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void save(JSONObject configs) {
        // The config centre's values are the baseline. For example, with current {a:1} and posted
        // {a:1, b:2}, only b is written to the table and pushed.
        Map<String, String> current = RpcConfigManager.getEyeConfigService().getAllConfig();
        for (String key : configs.keySet()) {
            String value = configs.getString(key);
            if (value.equals(current.get(key))) {
                continue;
            }
            // The request carries a lookup of the row by cluster and key, together with both an
            // insert and an update for that key, and is handed to execute.
            DBRequest dbRequest = new DBRequest();
            dbRequest.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_rpc_config where fclustername = ? and frpckey = ?",
                    Arrays.asList(Instance.getClusterName(), key)));
            dbRequest.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_rpc_config (fid, fclustername, frpckey, frpcvalue, fupdatetime) values (?, ?, ?, ?, ?)",
                    Arrays.asList(ID.genLongId(), Instance.getClusterName(), key, value, LocalDateTime.now())));
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_rpc_config set frpcvalue = ?, fupdatetime = ? where fclustername = ? and frpckey = ?",
                    Arrays.asList(value, LocalDateTime.now(), Instance.getClusterName(), key)));
            MetadataFactory.getStatement().execute(dbRequest);
            // Pushed only after the database write, so a failed write leaves this key unpushed.
            // Keys handled earlier in the loop stay saved.
            RpcConfigManager.getEyeConfigService().saveConfig(key, value);
        }
    }
}
