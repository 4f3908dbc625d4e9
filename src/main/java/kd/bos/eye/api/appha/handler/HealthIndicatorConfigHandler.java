/*
 * Reads and edits the health indicators held by HealthIndicatorConfigHelper. With requestType "2",
 * each item of the indicators list is checked and stored one at a time. A single op-log entry then
 * records the whole list as text. Either way, the reply is the full indicator list as now stored.
 */
package kd.bos.eye.api.appha.handler;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.appha.helper.HealthIndicatorConfigHelper;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractApiHandler;
import kd.bos.eye.spi.IMetricsData;
import kd.bos.mservice.monitor.lang.LangRes;

/**
 * The app-health indicators: their list, or with requestType 2 the list indicators ([{metric,
 * threshold, enable}]) saved (an op-log entry). A metric must be one of the dashboard's metric back
 * ends.
 */
public class HealthIndicatorConfigHandler extends AbstractApiHandler {
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    @Override
    protected Object reply(HttpExchange exchange, Map<String, Object> params) {
        if ("2".equals(param(params, "requestType"))) {
            // A value that is not a list is rejected before anything is stored.
            if (!(params.get("indicators") instanceof List)) {
                throw new IllegalArgumentException("Parameter indicators must be a list");
            }
            for (Object item : (List<?>) params.get("indicators")) {
                Map<?, ?> indicator = (Map<?, ?>) item;
                // String.valueOf turns a missing metric into the text "null", which has no
                // extension and is rejected below.
                String metric = String.valueOf(indicator.get("metric"));
                // Each metric needs an IMetricsData extension, the same lookup
                // AppHealthCheckHandler uses to read values. Items are stored one by one, so an
                // unknown metric throws after the items before it have already been saved.
                if (ExtensionFactory.getExtensionFacotry(IMetricsData.class).getExtension(metric) == null) {
                    throw new IllegalArgumentException("No metric " + metric);
                }
                // The threshold is parsed from its text, so 80 and "80" both give 80.0, and a
                // non-number throws NumberFormatException. Only the text "true", in any case,
                // enables an indicator, and a missing enable counts as false.
                HealthIndicatorConfigHelper.saveIndicatorConfig(metric, Double.parseDouble(String.valueOf(indicator.get("threshold"))),
                        Boolean.parseBoolean(String.valueOf(indicator.get("enable"))));
            }
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("HealthIndicatorConfigHandler_0", "应用健康指标"),
                    String.valueOf(params.get("indicators")));
        }
        return HealthIndicatorConfigHelper.getIndicatorConfigs();
    }
}
