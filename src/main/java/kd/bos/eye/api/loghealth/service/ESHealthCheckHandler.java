/*
 * Reads every node's disk through ESHealthHelper and flags each node whose used share exceeds the
 * threshold. The result map has a fixed key order for the endpoint, and check() is static so
 * LogChainCheckHandler can reuse it.
 */
package kd.bos.eye.api.loghealth.service;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.loghealth.common.LogHealthConstants;
import kd.bos.eye.api.loghealth.entity.config.LogConfigFactory;
import kd.bos.eye.api.loghealth.helper.es.ESClusterHealthInfo;
import kd.bos.eye.api.loghealth.helper.es.ESHealthHelper;
import kd.bos.eye.api.loghealth.helper.es.ESHealthInfo;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.util.JSONUtils;

/**
 * Checks the Elasticsearch of the logs: its nodes answer, and none has used more than
 * ES_DISK_PERCENT_THRESHOLD percent of its disk. Gives {healthy, message, url, esHealthInfoList}.
 */
public class ESHealthCheckHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setData(check());
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Never throws a RuntimeException: any such exception becomes healthy=false with its message,
     * and then the url and node list are absent.
     */
    static Map<String, Object> check() {
        Map<String, Object> result = new LinkedHashMap<>();
        try {
            ESHealthHelper helper = new ESHealthHelper(LogConfigFactory.getLogESConfig());
            // A helper reporting shutdown gets an empty reading, so the check comes out unhealthy
            // without contacting the cluster.
            ESClusterHealthInfo info = helper.isShutdown() ? new ESClusterHealthInfo() : helper.getESHealthInfo();
            List<String> full = new ArrayList<>();
            for (ESHealthInfo node : info.getEsHealthInfoList()) {
                long total = Long.parseLong(node.getDiskTotal());
                long used = total - Long.parseLong(node.getDiskAvail());
                // The test total > 0 avoids dividing by zero. Integer division floors, so used 859
                // of 1000 gives 85. A node is flagged only when the result is strictly above the
                // threshold.
                if (total > 0 && used * 100 / total > LogHealthConstants.ES_DISK_PERCENT_THRESHOLD) {
                    full.add(node.getIp() + " (" + used * 100 / total + "%)");
                }
            }
            boolean healthy = !info.getEsHealthInfoList().isEmpty() && full.isEmpty();
            result.put("healthy", healthy);
            // An empty node list takes precedence; otherwise the message lists every over-full
            // node as "ip (NN%)".
            result.put("message", info.getEsHealthInfoList().isEmpty() ? "No Elasticsearch node answered"
                    : full.isEmpty() ? "Elasticsearch is healthy"
                    : "Disks used over " + LogHealthConstants.ES_DISK_PERCENT_THRESHOLD + "%: " + String.join(", ", full));
            result.put("url", info.getUrl());
            result.put("esHealthInfoList", info.getEsHealthInfoList());
        } catch (RuntimeException e) {
            result.put("healthy", false);
            result.put("message", e.getMessage());
        }
        return result;
    }
}
