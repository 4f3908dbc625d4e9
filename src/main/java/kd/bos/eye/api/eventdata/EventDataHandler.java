/*
 * Serves governance event data for a time range from the configured storage and replies with an
 * ApiResponse in JSON. The storage backend is chosen once when the class loads. Each request
 * flattens its parameters to strings, resolves the window with defaults and hands both the window
 * and all parameters to the storage query. Any error becomes code -1 with its message.
 */
package kd.bos.eye.api.eventdata;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.govern.StorageType;
import kd.bos.government.storage.Storage;
import kd.bos.government.storage.StorageFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;

/**
 * 告警事件流转: the governance events the platform reported (terminations and the like), newest
 * first. Parameters: startTime and endTime (epoch ms; the last hour by default), eventType,
 * traceId, pageNum, pageSize. Replies {list, total}.
 */
public class EventDataHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(EventDataHandler.class);
    /**
     * The storage type is read from the system property at class load, with Elasticsearch as the
     * default. Changing the property later has no effect.
     */
    private static final Storage storage = StorageFactory.getStorage(StorageType.getStorageType(
            System.getProperty("apm.gov.invoke.report.storage.type", StorageType.ELASTICSEARCH.value())));

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<String, String> params = new HashMap<>();
            ExchangeVueUtils.parseParameters(exchange).forEach((key, value) -> params.put(key, value == null ? null : String.valueOf(value)));
            long now = System.currentTimeMillis();
            // When endTime is absent, now is used, and a non-numeric endTime throws
            // NumberFormatException.
            Date to = new Date(params.get("endTime") == null ? now : Long.parseLong(params.get("endTime")));
            // When startTime is absent, the window starts one hour before the end. For example,
            // endTime 7200000 with no startTime gives a window of 3600000 to 7200000.
            Date from = new Date(params.get("startTime") == null ? to.getTime() - 3600_000L : Long.parseLong(params.get("startTime")));
            // A reversed window is rejected before the storage is queried. Equal start and end
            // times are allowed.
            if (from.after(to)) {
                throw new IllegalArgumentException("startTime is after endTime");
            }
            // All parameters are passed through, so filters such as eventType, traceId and paging
            // are applied by the storage.
            response.setData(storage.queryEventData(from, to, params));
            response.setCode(0);
            response.setMsg("success");
        } catch (Exception e) {
            log.error("query event data error", e);
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }
}
