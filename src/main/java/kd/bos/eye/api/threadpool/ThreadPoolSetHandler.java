/*
 * Parses the JSON body, finds the named pool and validates every given setting before it applies
 * any. It then records an op log entry for session users and answers with the pool's new state in
 * ThreadPoolInfoHandler's shape. A missing pool or a bad value throws before any setter runs;
 * every exception turns into code -1 with its message.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.unifiedthreadpool.impl.ThreadPoolStrategyImpl;
import kd.bos.util.JSONUtils;

/**
 * Sets a host thread pool of this node: POST {name, maxSize, overflow, taskTypeQueueSize} (any of
 * the three settings). Each must lie within the limits of the pool strategy (the config keys
 * priority.threadpool.*.max); otherwise nothing is changed.
 */
public class ThreadPoolSetHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            Map<?, ?> body = ExchangeVueUtils.parseJsonFromPost(exchange, Map.class);
            // A missing body or name gives a null pool, so both end in the same does-not-exist
            // error, with the name shown as null.
            Object name = body == null ? null : body.get("name");
            ThreadPool pool = name == null ? null : ThreadPools.getThreadPool(name.toString());
            if (pool == null) {
                throw new IllegalArgumentException(LangRes.get("ThreadPoolSetHandler_0", "Thread pool {0} does not exist", name));
            }
            // maxSize and taskTypeQueueSize must be at least 1 while overflow may be 0; the upper
            // bounds are read from the strategy on each request, so they follow the latest limits
            // ThreadPoolInfoHook applied.
            Integer maxSize = value(body, "maxSize", 1, ThreadPoolStrategyImpl.getMaxThreshold());
            Integer overflow = value(body, "overflow", 0, ThreadPoolStrategyImpl.getOverflowThreshold());
            Integer queueSize = value(body, "taskTypeQueueSize", 1, ThreadPoolStrategyImpl.getTaskTypeQueueSizeThreshold());
            // Setting starts only after all three values have passed validation, so one bad value
            // keeps the good ones from being applied.
            if (maxSize != null) {
                pool.setMaxSize(maxSize);
            }
            if (overflow != null) {
                pool.setOverflow(overflow);
            }
            if (queueSize != null) {
                pool.setTaskTypeQueueSize(queueSize);
            }
            // Only callers whose token is a known session get an op log entry; the logged values
            // are read back from the pool after the change.
            if (SessionStore.get().exists(getToken(exchange))) {
                OpLogManager.getLogger().opLog(exchange, OpType.EDIT, LangRes.get("ThreadPoolSetHandler_2", "Thread pool"),
                        pool.getName() + ": maxSize=" + pool.getMaxSize() + ", overflow=" + pool.getOverflow()
                                + ", taskTypeQueueSize=" + pool.getTaskTypeQueueSize());
            }
            response.setCode(0);
            response.setMsg("success");
            response.setData(ThreadPoolInfoHandler.toMap(pool));
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(e.getMessage());
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * The whole number given under key, or null when none is given; one outside min..max fails.
     */
    private static Integer value(Map<?, ?> body, String key, int min, int max) {
        Object given = body.get(key);
        // Absent or blank means that setting is left as it is.
        if (given == null || given.toString().trim().isEmpty()) {
            return null;
        }
        int value;
        try {
            value = Integer.parseInt(given.toString().trim());
        } catch (NumberFormatException e) {
            // Text that is not a whole number, such as "abc" or "8.0", becomes Integer.MIN_VALUE,
            // which always fails the min check and so gives the same range message; "2000" against
            // a max of 1000 fails too, while " 8 " gives 8.
            value = Integer.MIN_VALUE;
        }
        if (value < min || value > max) {
            throw new IllegalArgumentException(LangRes.get("ThreadPoolSetHandler_1", "{0} must be a whole number from {1} to {2}", key,
                    String.valueOf(min), String.valueOf(max)));
        }
        return value;
    }
}
