/*
 * Answers every armor widget. query copies the request's time bounds and filters into an
 * ArmorCondition, picks one IQueryEsDao call by metric name, and shapes the result as
 * ExtChartData. Number widgets get only text, some with a unit or title. Chart widgets get one
 * series whose points line up with the HH:mm labels of xData. The DAO is taken from
 * IQueryDaoImplFactory on each call.
 */
package kd.bos.eye.api.dashboard.metrics.impl;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.dashboard.metrics.dao.IQueryDaoImplFactory;
import kd.bos.eye.api.dashboard.metrics.dao.IQueryEsDao;
import kd.bos.eye.api.dashboard.metrics.entity.ArmorCondition;
import kd.bos.eye.api.dashboard.metrics.entity.AverageRt;
import kd.bos.eye.api.dashboard.metrics.entity.ExtChartData;
import kd.bos.eye.api.dashboard.metrics.entity.Throughput;
import kd.bos.eye.spi.BaseChartData;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * Armor 指标数据查询实现。
 */
public class IArmorDataImpl implements IMetricsData {

    /**
     * 按指标名称查询总请求量、平均响应时间、吞吐量等统计数据，并封装为图表数据。
     *
     * @param parameter 查询参数
     * @return 图表数据
     */
    @Override
    public BaseChartData query(BaseQueryParameter parameter) {
        ExtChartData chartData = new ExtChartData();
        // Both bounds are expected in the UTC form that ArmorCondition.stringToDate reads.
        String start = parameter.getStartTime();
        String end = parameter.getEndTime();
        String metrics = parameter.getMetrics();
        // 参数封装
        ArmorCondition condition = new ArmorCondition();
        // If either time fails to parse, the exception is dropped and that bound stays as
        // ArmorCondition left it.
        try {
            // start is set before end is parsed, so a bad end still leaves a parsed start in
            // place.
            condition.setStart(condition.stringToDate(start));
            condition.setEnd(condition.stringToDate(end));
        } catch (ParseException ignored) {
        }
        Map<String, String> extensionParameter = parameter.getExtensionParameter();
        // The filters are set only when the map is present and non-empty. A missing key sets null,
        // and the ClickHouse query skips null or empty filters.
        if (extensionParameter != null && !extensionParameter.isEmpty()) {
            String appName = extensionParameter.get("appName");
            String instanceId = extensionParameter.get("instanceId");
            condition.setAppName(appName);
            condition.setInstanceId(instanceId);
        }
        List<String> legend = new ArrayList<>(1);
        List<String> xData = new ArrayList<>(16);
        Map<String, List<Object>> yData = new HashMap<>(1);
        // data is the single series shared by whichever chart case runs; the capacities are only
        // sizing hints.
        List<Object> data = new ArrayList<>(16);
        // 查询
        IQueryEsDao dao = IQueryDaoImplFactory.getQueryDaoImpl();
        // Any metrics name outside these cases falls to default and returns empty legend, xData
        // and yData with no text.
        switch (parameter.getMetrics()) {
            case "kd.armor.total.qps":
                // Math.round on the Double returns a long, so the text never has a decimal point.
                Double totalQps = dao.queryTotalRequest(condition);
                // The value is shown as a whole number, so 12.5 becomes "13".
                String val = String.valueOf(Math.round(totalQps));
                chartData.setText(val);
                break;
            case "kd.armor.average.rt": {
                List<AverageRt> rts = dao.queryAvgRt(condition);
                // An empty result leaves legend, xData and yData empty and sets no unit.
                if (!rts.isEmpty()) {
                    // The legend text is also the yData key, so both must use the same string.
                    String leg = LangRes.get("IAromrDataImpl_0", "Average Response Time");
                    legend.add(leg);
                    // xData and data grow together, so index i in both refers to the same minute.
                    // The single legend entry is the key into yData.
                    for (AverageRt rt : rts) {
                        xData.add(rt.getTimeStr());
                        // Rounded to a long, so 12.4 ms plots as 12.
                        data.add(Math.round(rt.getAverageRt()));
                    }
                    yData.put(leg, data);
                    // The unit is set only when there are points.
                    chartData.setUnit("ms");
                }
                break;
            }
            case "kd.armor.throughput": {
                // Same shape as the response time case, but no unit is ever set.
                List<Throughput> throughputList = dao.queryThroughput(condition);
                if (!throughputList.isEmpty()) {
                    String leg = LangRes.get("IAromrDataImpl_1", "Throughput");
                    legend.add(leg);
                    for (Throughput throughput : throughputList) {
                        xData.add(throughput.getTimeStr());
                        // Request counts per minute are rounded the same way, so 7.6 becomes 8.
                        data.add(Math.round(throughput.getThroughput()));
                    }
                    yData.put(leg, data);
                }
                break;
            }
            case "kd.armor.average.rt.val":
                // Of the number widgets, only this one gets a title and a unit.
                Double avgRtVal = dao.queryAvgRtVal(condition);
                String strRtVal = String.valueOf(Math.round(avgRtVal));
                chartData.setTitle(LangRes.get("IAromrDataImpl_2", "Average Response Time(ms)"));
                chartData.setText(strRtVal);
                chartData.setUnit("ms");
                break;
            case "kd.armor.throughput.val":
                // The rate is rounded to a whole number, so 0.4 requests per second shows as "0".
                Double avgThroughputVal = dao.queryThroughputVal(condition);
                String strThroughputValVal = String.valueOf(Math.round(avgThroughputVal));
                chartData.setText(strThroughputValVal);
                break;
            default:
                break;
        }
        // The lists are always set, even when empty.
        chartData.setLegend(legend);
        chartData.setxData(xData);
        chartData.setyData(yData);
        // The requested metric name is echoed back in the result, even when it matched no case.
        chartData.setMetrics(metrics);
        return chartData;
    }

}
