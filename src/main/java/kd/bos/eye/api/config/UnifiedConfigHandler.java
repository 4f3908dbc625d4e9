/*
 * Lists every config that DefaultConfig declares, grouped by module name. Each entry has its key,
 * stored value, type and description, and the list comes after the posted values are saved when
 * requestType is 2. Without a monitor database, only enable=false is returned. Saving writes each
 * declared key that was posted to t_monitor_custom_config, and pushes the keys of type 1 to the
 * config centre; other types are only stored. Errors turn into code -1 with the exception message.
 */
package kd.bos.eye.api.config;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ArrayList;
import java.util.Map;

import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.eye.config.custom.ConfigInfo;
import kd.bos.eye.config.custom.DefaultConfig;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

/**
 * 统一配置: the custom configs of DefaultConfig, by module, with their stored values. POST JSON
 * {requestType, configs: {key: value}}; requestType 2 stores the values and pushes those of type
 * 1 through the config centre to every node.
 */
public class UnifiedConfigHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static final Log log = LogFactory.getLog(UnifiedConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            if (!DBHelper.dbIsConfigured()) {
                Map<String, String> notConfigured = new HashMap<>(1);
                notConfigured.put("enable", "false");
                response.setData(notConfigured);
            } else {
                JSONObject params = ExchangeVueUtils.parseJsonFromPost(exchange, JSONObject.class);
                if (params != null && params.getIntValue("requestType") == 2) {
                    save(params.getJSONObject("configs"));
                    // Logs the names of the posted keys, not their values.
                    OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("UnifiedConfigHandler_1", "统一配置"), params.getJSONObject("configs").keySet().toString());
                }
                // The LinkedHashMap keeps modules in the order in which their first config appears
                // in DEFAULT_CONFIG_LIST.
                Map<String, List<Map<String, Object>>> modules = new LinkedHashMap<>();
                for (ConfigInfo config : DefaultConfig.DEFAULT_CONFIG_LIST) {
                    Map<String, Object> entry = new HashMap<>(8);
                    entry.put("key", config.getKey());
                    // Asks ConfigDbHelper for the stored value, passing the declared default as
                    // the second argument.
                    entry.put("value", ConfigDbHelper.getValueByKey(config.getKey(), config.getValue()));
                    entry.put("type", config.getType());
                    entry.put("description", config.getDescription());
                    modules.computeIfAbsent(config.getModule().name(), m -> new ArrayList<>()).add(entry);
                }
                response.setData(modules);
            }
            response.setCode(0);
        } catch (Exception e) {
            log.error("UnifiedConfigHandler handle0 exception", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    private void save(JSONObject configs) {
        // Iterates the declared configs, not the posted map. Posted keys that DefaultConfig does
        // not declare are ignored, and declared keys absent from the post keep their values.
        for (ConfigInfo config : DefaultConfig.DEFAULT_CONFIG_LIST) {
            String value = configs.getString(config.getKey());
            if (value == null) {
                continue;
            }
            DBRequest dbRequest = new DBRequest();
            // An update only: this creates no row for a key. UnifiedConfigManager inserts the
            // missing rows at start-up.
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_custom_config set fvalue = ? where fkey = ?",
                    Arrays.asList(value, config.getKey())));
            MetadataFactory.getStatement().executeUpdate(dbRequest);
            // For example, a posted key of type 1 is stored and then reaches every node as a
            // system property, while the same post for a key of another type changes only the
            // table.
            if (config.getType() == 1) {
                UnifiedConfigManager.getEyeConfigService().saveConfig(config.getKey(), value);
            }
        }
    }
}
