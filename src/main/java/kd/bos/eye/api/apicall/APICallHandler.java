/*
 * Answers the API call summary of a time window. condition builds the DAO condition from the
 * request parameters, and the ES query DAO gives the total requests, total and average response
 * time, and throughput, put into the reply in that order. condition is package-private so
 * APICallDetailHandler builds the same window.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.text.ParseException;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryDaoImplFactory;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.httpserver.AbstractApiHandler;

/**
 * API调用统计: the API calls of a window (startTime and endTime, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in
 * UTC; optional appName, instanceId and ip) from the armor link data: totalRequest, totalRt (ms),
 * avgRt (ms per request) and qps (requests per second).
 */
public class APICallHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception {
        ArmorCondition condition = condition(params);
        IQueryEsDao dao = IQueryDaoImplFactory.getQueryDaoImpl();
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("totalRequest", dao.queryTotalRequest(condition));
        data.put("totalRt", dao.queryTotalRt(condition));
        data.put("avgRt", dao.queryAvgRtVal(condition));
        data.put("qps", dao.queryThroughputVal(condition));
        return data;
    }

    /**
     * The window and filters of the parameters.
     */
    static ArmorCondition condition(Map<String, Object> params) throws ParseException {
        ArmorCondition condition = new ArmorCondition();
        // Start and end pass through ArmorCondition.stringToDate, whose ParseException propagates
        // out of condition and reply.
        condition.setStart(condition.stringToDate(required(params, "startTime")));
        condition.setEnd(condition.stringToDate(required(params, "endTime")));
        // The optional filters are read through param and set on the condition as they come.
        condition.setAppName(param(params, "appName"));
        condition.setInstanceId(param(params, "instanceId"));
        condition.setIp(param(params, "ip"));
        return condition;
    }
}
