/*
 * Collects armor chart data for a window. It requires and checks both times, then builds one
 * BaseQueryParameter with the optional filters. It queries IArmorDataImpl once per entry in
 * METRICS, reusing the parameter with only the metric changed. The result is a map keyed by metric
 * name, in METRICS order.
 */
package kd.bos.eye.api.armor;

import com.sun.net.httpserver.HttpExchange;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.impl.IArmorDataImpl;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.eye.spi.BaseQueryParameter;

/**
 * API链路: the armor link data of a window (startTime and endTime, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in
 * UTC; optional appName and instanceId), per armor metric the chart data that the armor back end
 * packages: total requests, average response time and throughput per minute, and their values
 * over the window.
 */
public class APILinkHandler extends AbstractApiHandler {
    private static final String[] METRICS = {"kd.armor.total.qps", "kd.armor.average.rt", "kd.armor.throughput",
            "kd.armor.average.rt.val", "kd.armor.throughput.val"};

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) throws Exception {
        BaseQueryParameter parameter = new BaseQueryParameter();
        parameter.setStartTime(required(params, "startTime"));
        parameter.setEndTime(required(params, "endTime"));
        // The parsed dates are discarded: both strings pass through ArmorCondition.stringToDate
        // before any metric is queried.
        new ArmorCondition().stringToDate(parameter.getStartTime());
        new ArmorCondition().stringToDate(parameter.getEndTime());
        Map<String, String> filters = new HashMap<>(2);
        // Unlike AppHealthCheckHandler, a missing filter stays null in the map rather than
        // becoming "".
        filters.put("appName", param(params, "appName"));
        filters.put("instanceId", param(params, "instanceId"));
        parameter.setExtensionParameter(filters);
        // LinkedHashMap keeps the keys in the same order as METRICS.
        Map<String, Object> data = new LinkedHashMap<>();
        // One IArmorDataImpl serves all five queries, which run in sequence.
        IArmorDataImpl armor = new IArmorDataImpl();
        for (String metric : METRICS) {
            parameter.setMetrics(metric);
            data.put(metric, armor.query(parameter));
        }
        return data;
    }
}
