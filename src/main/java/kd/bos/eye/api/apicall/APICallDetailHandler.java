/*
 * Answers the per-minute API call chart. The same parameters as APICallHandler are turned into a
 * condition, and the ES query DAO supplies the average response time and throughput series. These
 * are mapped to time and value points under avgRt and throughput.
 */
package kd.bos.eye.api.apicall;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryDaoImplFactory;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.eye.httpserver.AbstractApiHandler;

/**
 * The API calls of a window per minute (parameters as APICallHandler's): avgRt (ms) and
 * throughput (requests), each a list of {time (HH:mm), value} for the minutes that had calls.
 */
public class APICallDetailHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception {
        ArmorCondition condition = APICallHandler.condition(params);
        IQueryEsDao dao = IQueryDaoImplFactory.getQueryDaoImpl();
        List<Map<String, Object>> avgRt = new ArrayList<>();
        // Each series keeps the order the DAO returns; the two come from separate queries and need
        // not line up minute for minute.
        for (AverageRt rt : dao.queryAvgRt(condition)) {
            avgRt.add(point(rt.getTimeStr(), rt.getAverageRt()));
        }
        List<Map<String, Object>> throughput = new ArrayList<>();
        for (Throughput minute : dao.queryThroughput(condition)) {
            throughput.add(point(minute.getTimeStr(), minute.getThroughput()));
        }
        Map<String, Object> data = new LinkedHashMap<>(2);
        data.put("avgRt", avgRt);
        data.put("throughput", throughput);
        return data;
    }

    private static Map<String, Object> point(String time, double value) {
        Map<String, Object> point = new LinkedHashMap<>(2);
        point.put("time", time);
        // Math.round of a double gives a long, rounding half up: 12.5 becomes 13 and 12.4 becomes
        // 12.
        point.put("value", Math.round(value));
        return point;
    }
}
