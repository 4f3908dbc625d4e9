/*
 * Serves the alarm-record HTTP API by switching on the path segment after "/record/". "list" and
 * "query" read filters and paging from a JSON body and return one page of records plus the total
 * count. "delete" takes an id from the query string, removes that row and writes an operation-log
 * entry. Every branch fills a single response that starts with code -1 and is set to 0 only on
 * success. Exactly one JSON reply is written at the end, even after a caught exception.
 */
package kd.bos.eye.api.alarm;

import com.alibaba.fastjson.JSON;
import com.google.common.io.CharStreams;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.alarm.db.AlarmRecordDbHelper;
import kd.bos.eye.api.alarm.record.enums.RecordState;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

/**
 * 告警记录相关api的http请求处理类
 */
public class AlarmRecordHandler extends AbstractHttpHandler {
    private static final Log LOGGER = LogFactory.getLog(AlarmRecordHandler.class);
    /**
     * Marker for cutting the endpoint name out of the path: for "/eye/record/list" the text after
     * it is "list".
     */
    private static final String PLACEHOLDER = "/record/";
    private final String CLASS_SIMPLENAME = this.getClass().getSimpleName();
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        // Failure is the default, so any path that does not reach an explicit success keeps code
        // -1.
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        Map<String, Object> map = new HashMap<>(4);
        response.setData(map);

        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(PLACEHOLDER);
        // Everything after the marker must equal the endpoint name exactly; a trailing slash or
        // extra segment matches no branch.
        String endPoint = reqPath.substring(pos + PLACEHOLDER.length());
        try {
            if (endPoint.equals("list") || endPoint.equals("query")) {
                Map<String, Object> paramMap = getBodyToMap(exchange);
                String state = (String) paramMap.get("state");
                // A missing or empty state skips validation. A non-empty state must map to a
                // RecordState, or the request gets its own early reply and no database lookup
                // runs.
                if (StringUtils.isNotEmpty(state)) {
                    RecordState recordState = RecordState.getValueOf(state);
                    if (recordState == null) {
                        response.setMsg(LangRes.get(CLASS_SIMPLENAME + "_0", "Illegal request, intercepted"));
                        writeJson(JSONUtils.toString(response), exchange);
                        return;
                    }
                }
                String alarmConfigName = (String) paramMap.get("alarmConfigName");
                String alarmTime = (String) paramMap.get("alarmTime");
                // page and size are cast straight from the parsed JSON. A missing or non-integer
                // value throws, lands in the catch and yields code -1.
                int page = (int) paramMap.get("page");
                int size = (int) paramMap.get("size");
                List<Map<String, String>> recordMapList = AlarmRecordDbHelper.findRecordPage(alarmConfigName, state, alarmTime, page, size);
                map.put("recordList", recordMapList);

                // The total uses the same three filters without paging, so the client can work out
                // the number of pages.
                int recordTotal = AlarmRecordDbHelper.getRecordTotal(alarmConfigName, state, alarmTime);
                map.put("total", recordTotal);
                response.setCode(0);

            } else if (endPoint.equals("delete")) {
                Map<String, String> params = EyeUriQuery.toMap(exchange.getRequestURI().getRawQuery());
                // Without an id nothing is deleted or logged, and the reply keeps code -1.
                if (params.containsKey("id")) {
                    deleteAlarmRecord(params.get("id"));
                    // The log entry is written only after the delete call returns; the affected
                    // row count is not checked.
                    OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("AlarmRecordHandler_1", "告警记录"), LangRes.get("AlarmRecordHandler_3", "删除告警记录数据,主键id:") + params.get("id"));
                    response.setCode(0);
                }
            }
        } catch (Exception ex) {
            LOGGER.error("alarmRecordException:{}", ex.getMessage());
            response.setCode(-1);
            response.setMsg("alarmRecord exception, message: " + ex.getMessage());
        }
        // Unknown endpoints also reach this point, answered with code -1 and an empty data map.
        writeJson(JSONUtils.toString(response), exchange);

    }


    /**
     * Reads the whole body as UTF-8 and trims it, so a blank body becomes null before parsing.
     */
    private Map<String, Object> getBodyToMap(HttpExchange exchange) throws IOException {
        InputStreamReader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8);
        String body = CharStreams.toString(reader);
        String json = kd.bos.dataentity.utils.StringUtils.trimToNull(body);
        return JSON.parseObject(json, Map.class);
    }

    /**
     * 删除告警记录，通过主键id
     */
    private int deleteAlarmRecord(String fid) {
        List<Object> deleteList = new ArrayList<>(1);
        DBRequest dbRequest = new DBRequest();
        // The id is bound as a parameter, not concatenated into the SQL text; the return value is
        // whatever executeDelete reports.
        String deleteSql = "delete from t_monitor_alarm_record where fid = ?";
        deleteList.add(fid);
        dbRequest.setDeleteRequest(new DBRequest.DeleteRequest(deleteSql, deleteList));
        return MetadataFactory.getStatement().executeDelete(dbRequest);
    }
}
