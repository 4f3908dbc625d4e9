/*
 * Serves the trace list for a time window from a storage backend chosen by a system property, with
 * Elasticsearch as the default. When tracing is switched off in GovernConfigs, it returns a flag
 * and the config key name instead of querying. Otherwise it parses startDate and endDate, adds
 * their epoch milliseconds to the request parameters and calls storage.traceList. If the optimize
 * property is false, it also counts hits per serviceName. The cluster name is then added, and the
 * result is wrapped in an ApiResponse; any failure becomes code 1 with the stack trace as the
 * message.
 */
package kd.bos.eye.api.trace;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExceptionHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.GovernConfigs;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

import org.elasticsearch.search.SearchHit;

public class TraceHandlerV2 extends AbstractHttpHandler {
    Log log = LogFactory.getLog(TraceHandlerV2.class);
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * The backend type is read once, when the class loads, so changing the property only takes
     * effect after a restart.
     */
    private static final StorageType storageType = StorageType.getStorageType(System.
            getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value()));
    protected static final Storage storage = StorageFactory.getStorage(storageType);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // SimpleDateFormat is not thread-safe, so each request builds its own instance.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        Map<String, String> params = ExchangeVueUtils.parseParameters(exchange);
        ApiResponse<Object> apiResponse = new ApiResponse<>();
        String start = params.get("startDate");
        String end = params.get("endDate");
        // With tracing disabled, the reply is still code 0 but carries enable=false and the
        // "gov.trace.enable" key in place of data.
        if (!GovernConfigs.getTraceEnable()) {
            Map<String, Object> retMap = new HashMap<>(8);

            apiResponse.setCode(0);
            retMap.put("enable", "false");
            retMap.put("key", "gov.trace.enable");
            apiResponse.setData(retMap);
            writeJson(JSONUtils.toString(apiResponse), exchange);
            return;
        }
        try {
            // startDate is required and must match the millisecond pattern; a missing or malformed
            // value throws, and the catch block answers with code 1.
            Date from = dateFormat.parse(start);
            // A missing endDate makes the window run up to the current time.
            Date to = end != null ? dateFormat.parse(end) : new Date();
            // The bounds are also stored as millisecond strings in the same params map, so
            // storage.traceList receives them in both forms.
            params.put("from", String.valueOf(from.getTime()));
            params.put("to", String.valueOf(to.getTime()));
            Map<String, Object> map = storage.traceList(from, to, params);
            String optimize = System.getProperty("monitor.trace.query.optimize", "true");
            // 若启用优化方式（默认），对于这里可以跳过不处理
            if (!Boolean.parseBoolean(optimize) && !map.isEmpty()) {
                // The "list" entry is expected to hold raw SearchHit objects; a missing entry
                // counts as zero hits.
                SearchHit[] list = (SearchHit[]) map.get("list");
                int size = list == null ? 0 : list.length;
                Map<String, Integer> statMap = new HashMap<>(16);
                // Each hit's source is parsed as JSON and tallied by serviceName, so hits for A, A
                // and B give {A=2, B=1}.
                for (int i = 0; i < size; i++) {
                    com.alibaba.fastjson.JSONObject traceTree = com.alibaba.fastjson.JSONObject.parseObject(list[i].getSourceAsString());
                    String serviceName = traceTree.getString("serviceName");
                    if (statMap.containsKey(serviceName)) {
                        Integer count = statMap.get(serviceName);
                        statMap.put(serviceName, ++count);
                    } else {
                        statMap.put(serviceName, 1);
                    }
                }
                map.put("statMap", statMap);
            }
            // A null cluster name is sent as a single space.
            map.put("clusterName", Instance.getClusterName() == null ? " " : Instance.getClusterName());
            apiResponse.setData(map);
            apiResponse.setCode(0);
        } catch (Exception e) {
            log.error("trace handler error ", e);
            apiResponse.setCode(1);
            apiResponse.setMsg(ExceptionHandler.getExceptionStackTrace(e));
        }
        writeJson(JSONUtils.toString(apiResponse), exchange);
    }

}
