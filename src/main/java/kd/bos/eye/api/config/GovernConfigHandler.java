/*
 * Reads and updates feature switches stored per cluster in t_monitor_govern_config. When no
 * storage database is configured, it answers at once with enable "false". Otherwise, request type
 * 2 first writes each changed switch to the table and then to ZK. All rows for the current cluster
 * are then read back. Each row is mapped to its display key and copied into the JVM system
 * properties. Defaults are added for the breaker and trace switches when the breaker row is
 * absent.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.config.manager.GovernConfigManager;
import kd.bos.eye.api.config.vo.GovConfigInfo;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.PageAuthCheck;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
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
import kd.bos.util.StringUtils;

/**
 * 功能开关处理器，存储库配置后生效
 */
@PageAuthCheck
public class GovernConfigHandler extends AbstractHttpHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();
    private static Log log = LogFactory.getLog(GovernConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, Object> returnMap = new HashMap<>(2);
            // Replies and returns at once, so the second writeJson is not reached. The body is not
            // parsed, and no op log is written.
            if (!DBHelper.dbIsConfigured()) {
                response.setCode(0);
                returnMap.put("enable", "false");
                response.setData(returnMap);
                writeJson(JSONUtils.toString(response), exchange);
                return;
            }
            GovConfigInfo paramInfo = ExchangeVueUtils.parseJsonFromPost(exchange, GovConfigInfo.class);
            int requestType = paramInfo.getRequestType();
            if (requestType == 2) {
                updateGovConfigInfo(paramInfo);
            }
            DBRequest dbRequest = new DBRequest();
            //查询
            List queryList = new ArrayList(3);
            // Rows are limited to the current cluster, so each cluster keeps its own switches.
            String querySql = "select fgovkey,fgovvalue from t_monitor_govern_config  where fclustername = ?";
            Collections.addAll(queryList, Instance.getClusterName());
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            List<Result> rows = MetadataFactory.getStatement().executeQuery(dbRequest);
            //空map
            Map resultMap = new HashMap<String, String>(rows.size());
            for (Result row : rows) {
                String govKey = row.getString("fgovkey");
                String govValue = row.getString("fgovvalue");
                // Rows whose key conversionKey maps to empty are left out of the reply and not
                // applied to system properties.
                String mapKey = GovConfigInfo.conversionKey(govKey);
                //组装信息
                if (StringUtils.isNotEmpty(mapKey)) {
                    resultMap.put(mapKey, govValue);
                }
                //更新当前内存中数据
                if (StringUtils.isNotEmpty(mapKey) && StringUtils.isNotEmpty(govValue)) {
                    //这里使用开关配置本身的key
                    System.setProperty(govKey, govValue);
                }
            }

            //表中没有breakerEnable、traceEnable这几行数据时，展示的时候补充默认值
            String breakerEnableKey = GovConfigInfo.conversionKey("gov.breaker.enable");
            // Defaults are added only when the breaker row is missing. The trace default is added
            // inside this branch, so if a breaker row exists but no trace row does, the trace key
            // is absent from the reply.
            if (resultMap.isEmpty() || !resultMap.containsKey(breakerEnableKey)) {
                String traceEnableKey = GovConfigInfo.conversionKey("gov.trace.enable");
                if (!resultMap.containsKey(traceEnableKey)) {
                    resultMap.put(traceEnableKey, String.valueOf(GovernConfigs.getTraceEnable()));
                }
                String enable = String.valueOf(GovernConfigs.getBreakerEnable());
                resultMap.put(breakerEnableKey, enable);
                // Only the breaker default is pushed into system properties; the trace default is
                // shown but not applied.
                System.setProperty("gov.breaker.enable", enable);
            }
            returnMap.put("govConfigInfo", resultMap);
            response.setCode(0);
            response.setData(returnMap);
            addOpLog(exchange, requestType);
        } catch (Exception e) {
            log.error("GovernConfigHandler handle0 exception", e);
            response.setCode(-1);
            response.setMsg(LangRes.get("RpcConfigHandler_1", "查询异常，异常信息：" + e.getMessage()));
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Compares each submitted switch with GovernConfigManager.getAllGovConfigMap and writes only
     * the values that differ. The single DBRequest is reused, and all three statements are
     * replaced on each iteration. It carries the query, the insert and the update together, and
     * the call to execute decides which is used.
     */
    private void updateGovConfigInfo(GovConfigInfo govConfigInfo) {
        Map<String, String> govAllMap = GovernConfigManager.getAllGovConfigMap();
        Map<String, String> govMap = GovConfigInfo.objToMap(govConfigInfo);
        //db sql
        DBRequest dbRequest = new DBRequest();
        for (Map.Entry<String, String> entry : govMap.entrySet()) {
            String govKey = entry.getKey();
            //值未变化则跳过
            if (entry.getValue().equals(govAllMap.get(govKey))) {
                // An unchanged value causes no DB write and no ZK write.
                continue;
            }
            /**
             * 更新db
             */
            //查询
            String querySql = "select fid from t_monitor_govern_config where fclustername = ? and fgovkey = ?";
            List queryList = new ArrayList(2);
            Collections.addAll(queryList, Instance.getClusterName(), govKey);
            //插入
            String insertSql = "insert into t_monitor_govern_config values(?,?,?,?,?)";
            List insertList = new ArrayList(5);
            // Values are positional: id, cluster, key, value, time. They must follow the table's
            // column order.
            Collections.addAll(insertList, ID.genLongId(), Instance.getClusterName(), govKey, entry.getValue(), LocalDateTime.now());
            //更新
            String updateSql = "update t_monitor_govern_config set fgovvalue= ?,fupdatetime = ? where fclustername = ? and fgovkey = ?";
            List updateList = new ArrayList(4);
            Collections.addAll(updateList, entry.getValue(), LocalDateTime.now(), Instance.getClusterName(), govKey);
            dbRequest.setQueryRequest(new DBRequest.QueryRequest(querySql, queryList));
            dbRequest.setInsertRequest(new DBRequest.InsertRequest(insertSql, insertList));
            dbRequest.setUpdateRequest(new DBRequest.UpdateRequest(updateSql, updateList));
            // On failure the method returns, so the remaining keys are skipped, while keys already
            // handled stay written in both the DB and ZK.
            boolean isSuccess = MetadataFactory.getStatement().execute(dbRequest);
            if (!isSuccess) {
                log.warn("GovernConfigHandler.updateGovConfigInfo保存数据库未成功，数据不会向Zk写入");
                return;
            }
            /**
             * 更新zk
             */
            // The ZK child path is the switch key itself.
            GovernConfigManager.getEyeConfigService().saveConfig(govKey, entry.getValue());
        }
    }

    /**
     * Called only after the whole request has succeeded; only type 2 is logged as an edit.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("GovernConfigHandler_1", "功能开关"), LangRes.get("GovernConfigHandler_4", "修改功能开关"));
        }
    }

}
