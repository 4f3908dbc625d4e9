/*
 * Handles the alarm configuration API: the path segment after /config/ picks list, save or delete,
 * each backed by AlarmConfigDbHelper. Every successful change is republished to the nodes through
 * AlarmConfigManager.publish and written to the operation log. The reply is always an ApiResponse
 * in JSON, with code -1 unless the chosen operation succeeds. Any exception is logged and its
 * message returned instead.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.eye.api.alarm.db.AlarmConfigDbHelper;
import kd.bos.eye.api.alarm.vo.AlarmConfig;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 告警配置相关api: the sub-path after /config/ selects list (body {name?}: the configurations
 * whose name holds it), save (body: an AlarmConfig; without id it is added) or delete (?id=).
 * Every change is handed to the nodes through AlarmConfigManager.
 */
public class AlarmConfigHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(AlarmConfigHandler.class);
    /**
     * Marker in the request path; the text after it is the endpoint name.
     */
    private static final String PLACEHOLDER = "/config/";
    /**
     * Accepted operator values; they match the cases AlarmConfig.isAlarm handles, so a
     * configuration saved here never reaches its unknown-operator branch.
     */
    private static final List<String> OPERATORS = Arrays.asList(">", ">=", "<", "<=", "==");
    private static final List<String> LEVELS = Arrays.asList("LOW", "SERIOUS", "DISASTER");
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        // Starts as failure: an unknown endpoint, or a path without /config/, falls through every
        // branch and replies code -1 with no message.
        response.setCode(-1);
        String reqPath = exchange.getRequestURI().getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // For ".../config/list" the endpoint is "list"; any extra segment, such as "list/x",
        // matches no branch.
        String endPoint = pos < 0 ? "" : reqPath.substring(pos + PLACEHOLDER.length());
        String object = LangRes.get("AlarmConfigHandler_0", "告警配置");
        try {
            if (endPoint.equals("list")) {
                // body() turns a blank body into null, which the null check below treats as no
                // name filter.
                Map<?, ?> body = JSON.parseObject(body(exchange), Map.class);
                String name = body == null ? null : (String) body.get("name");
                response.setData(AlarmConfigDbHelper.findAll().stream()
                        .filter(config -> StringUtils.isEmpty(name) || config.getName().contains(name)).collect(Collectors.toList()));
                response.setCode(0);
            } else if (endPoint.equals("save")) {
                AlarmConfig config = JSON.parseObject(body(exchange), AlarmConfig.class);
                String error = check(config);
                if (error != null) {
                    response.setMsg(error);
                } else {
                    // Decided before saving, because save assigns a new id to a configuration that
                    // lacks one, after which getId is no longer empty.
                    boolean add = StringUtils.isEmpty(config.getId());
                    // Zero rows means an update whose id matched nothing; publish and the
                    // operation log are skipped in that case.
                    if (AlarmConfigDbHelper.save(config) > 0) {
                        AlarmConfigManager.publish();
                        // The detail carries the id set by save, so a new configuration is logged
                        // with its generated id.
                        OPLOGGER.opLog(exchange, add ? OpType.ADD : OpType.EDIT, object, config.getName() + ", id:" + config.getId());
                        response.setData(config.getId());
                        response.setCode(0);
                    } else {
                        response.setMsg("No alarm configuration of id " + config.getId());
                    }
                }
            } else if (endPoint.equals("delete")) {
                // The id comes from the raw query string, for example ?id=abc, not from the body.
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                if (StringUtils.isNotEmpty(params.get("id"))) {
                    // The delete count is not checked, so publish and the log run even when no row
                    // had this id.
                    AlarmConfigDbHelper.delete(params.get("id"));
                    AlarmConfigManager.publish();
                    OPLOGGER.opLog(exchange, OpType.DELETE, object, "id:" + params.get("id"));
                    response.setCode(0);
                } else {
                    response.setMsg("The parameter id is missing");
                }
            }
        } catch (Exception ex) {
            LOGGER.error("alarmConfigException", ex);
            response.setCode(-1);
            response.setMsg("alarmConfig exception, message: " + ex.getMessage());
        }
        // Written once for every outcome, including exceptions, because the catch does not
        // rethrow.
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Reads the whole request body as UTF-8 and trims it, giving null for an empty or
     * all-whitespace body.
     */
    private static String body(HttpExchange exchange) throws IOException {
        return kd.bos.dataentity.utils.StringUtils.trimToNull(
                CharStreams.toString(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)));
    }

    /**
     * The reason the configuration cannot be saved, or null.
     */
    private static String check(AlarmConfig config) {
        // The checks run in this order, and only the first failure is reported. Operator and level
        // must match exactly, so "gt" or "low" are refused. Threshold must be present because
        // isAlarm unboxes it.
        if (config == null || StringUtils.isEmpty(config.getName()) || StringUtils.isEmpty(config.getMetric())) {
            return "The parameters name and metric are required";
        }
        if (!OPERATORS.contains(config.getOperator())) {
            return "The operator must be one of " + OPERATORS;
        }
        if (config.getThreshold() == null) {
            return "The parameter threshold is required";
        }
        if (!LEVELS.contains(config.getLevel())) {
            return "The level must be one of " + LEVELS;
        }
        return null;
    }
}
