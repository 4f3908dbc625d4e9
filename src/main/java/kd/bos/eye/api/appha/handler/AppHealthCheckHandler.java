/*
 * Runs one health check for an app and instance pair and stores it. It builds one
 * BaseQueryParameter from the time window and the filters. For each enabled indicator from
 * HealthIndicatorConfigHelper, it points the parameter at that indicator's metric, finds the
 * IMetricsData extension registered under that name and parses its text reply as a number. Each
 * indicator map gains value and pass, and the overall status follows from the judged values. The
 * result is returned and also written as JSON into t_monitor_health_check. There is one row per
 * appName and instanceId, replaced by each new check.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.eye.spi.BaseQueryParameter;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.id.ID;
import kd.bos.util.JSONUtils;

/**
 * Checks the health of an app or instance (appName, instanceId; each optional) in a window
 * (startTime and endTime, yyyy-MM-dd'T'HH:mm:ss.SSS'Z' in UTC; the last five minutes by default):
 * the value of each enabled indicator's metric is read for it and compared with the threshold; a
 * metric without a value is not judged. The status is unhealthy when a value exceeds its
 * threshold, healthy when values were judged and none did, else unknown. The check is kept as the
 * latest of its app and instance (t_monitor_health_check).
 */
public class AppHealthCheckHandler extends AbstractApiHandler {

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        // A missing filter becomes "" rather than null, so the stored row key and the filter map
        // never hold null. A check with neither value is stored under the empty pair.
        String appName = param(params, "appName") == null ? "" : param(params, "appName");
        String instanceId = param(params, "instanceId") == null ? "" : param(params, "instanceId");
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        // The formatter works in UTC so that the default window strings agree with the literal 'Z'
        // suffix of the pattern.
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        long now = System.currentTimeMillis();
        BaseQueryParameter parameter = new BaseQueryParameter();
        // The default window is 300_000 ms, which is five minutes, ending now. For example, a call
        // at 12:05:00.000Z queries from 12:00:00.000Z to 12:05:00.000Z.
        parameter.setStartTime(param(params, "startTime") == null ? utc.format(new Date(now - 300_000)) : param(params, "startTime"));
        parameter.setEndTime(param(params, "endTime") == null ? utc.format(new Date(now)) : param(params, "endTime"));
        Map<String, String> filters = new HashMap<>(2);
        filters.put("appName", appName);
        filters.put("instanceId", instanceId);
        // The same parameter object and filter map are reused for every indicator, and only the
        // metric changes from one pass to the next.
        parameter.setExtensionParameter(filters);
        String status = "unknown";
        List<Map<String, Object>> indicators = new ArrayList<>();
        for (Map<String, Object> indicator : HealthIndicatorConfigHelper.getIndicatorConfigs()) {
            // Disabled indicators are skipped entirely and do not appear in the returned
            // indicators list.
            if (!(Boolean) indicator.get("enable")) {
                continue;
            }
            parameter.setMetrics((String) indicator.get("metric"));
            // The reader is looked up by metric name. A metric with no registered extension gets a
            // null value and is left unjudged, so it does not fail the check.
            IMetricsData reader = ExtensionFactory.getExtensionFacotry(IMetricsData.class).getExtension(parameter.getMetrics());
            // A missing or non-numeric reply also yields null through number.
            Double value = reader == null ? null : number(reader.query(parameter).getText());
            // The comparison is inclusive: a value of 80 against a threshold of 80 passes, while
            // 80.1 fails. A null value counts as passing here only so that the expression is
            // defined.
            boolean pass = value == null || value <= (Double) indicator.get("threshold");
            // getIndicatorConfigs builds fresh maps on each call, so adding value and pass here
            // never changes the stored configuration.
            indicator.put("value", value);
            // A null pass marks an indicator that was not judged, which differs from an explicit
            // true or false.
            indicator.put("pass", value == null ? null : pass);
            // Once the status is unhealthy it stays so; otherwise each judged value overwrites it.
            // For example, judged results of pass, fail, pass give healthy, then unhealthy, then
            // unhealthy.
            if (value != null && !"unhealthy".equals(status)) {
                status = pass ? "healthy" : "unhealthy";
            }
            indicators.add(indicator);
        }
        Map<String, Object> check = new LinkedHashMap<>(5);
        check.put("appName", appName);
        check.put("instanceId", instanceId);
        check.put("status", status);
        // checkTime uses the server's default time zone, unlike the UTC strings of the window.
        check.put("checkTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(now)));
        check.put("indicators", indicators);
        DBRequest save = new DBRequest();
        // The stored check is keyed by the appName and instanceId pair, so a later check for the
        // same pair replaces this one.
        save.setQueryRequest(new DBRequest.QueryRequest("select fid from t_monitor_health_check where fappname = ? and finstanceid = ?",
                Arrays.asList(appName, instanceId)));
        save.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_health_check set fstatus = ?, fresult = ?, fchecktime = ? "
                + "where fappname = ? and finstanceid = ?", Arrays.asList(status, JSONUtils.toString(check), LocalDateTime.now(), appName, instanceId)));
        save.setInsertRequest(new DBRequest.InsertRequest("insert into t_monitor_health_check (fid, fappname, finstanceid, fstatus, fresult, fchecktime) "
                + "values (?, ?, ?, ?, ?, ?)", Arrays.asList(ID.genLongId(), appName, instanceId, status, JSONUtils.toString(check), LocalDateTime.now())));
        MetadataFactory.getStatement().execute(save);
        return check;
    }

    /**
     * The number a metric back end gives as its text, or null for none.
     */
    private static Double number(String text) {
        // Null text gives null. Text that Double.valueOf rejects, such as "N/A", is caught and
        // also gives null, which leaves that indicator unjudged.
        try {
            return text == null ? null : Double.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
