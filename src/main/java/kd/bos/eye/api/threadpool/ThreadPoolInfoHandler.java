/*
 * Builds the reply on each request from the live pools. It fetches them from ThreadPools and sorts
 * them by name so the order is stable between calls. It then turns each into a map and wraps the
 * list in an ApiResponse with code 0. toMap is shared with ThreadPoolSetHandler, which answers a
 * change with the pool in this same shape.
 */
package kd.bos.eye.api.threadpool;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.JSONUtils;

/**
 * This node's host thread pools, by name: their sizes, settings and load.
 */
public class ThreadPoolInfoHandler extends AbstractHttpHandler {

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, Object>> pools = new ArrayList<>();
        List<ThreadPool> threadPools = ThreadPools.getThreadPools();
        threadPools.sort(Comparator.comparing(ThreadPool::getName));
        for (ThreadPool pool : threadPools) {
            pools.add(toMap(pool));
        }
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(pools);
        writeJson(JSONUtils.toString(response), exchange);
    }

    static Map<String, Object> toMap(ThreadPool pool) {
        // LinkedHashMap keeps insertion order, so the JSON fields always appear in the order they
        // are put here.
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", pool.getName());
        info.put("coreSize", pool.getCoreSize());
        info.put("maxSize", pool.getMaxSize());
        info.put("overflow", pool.getOverflow());
        info.put("taskTypeQueueSize", pool.getTaskTypeQueueSize());
        info.put("poolSize", pool.getPoolSize());
        info.put("activeCount", pool.getActiveCount());
        info.put("queueSize", pool.getQueueSize());
        info.put("completedTaskCount", pool.getCompletedTaskCount());
        return info;
    }
}
