/*
 * Collects middleware endpoints from system properties and the ZooKeeper pool in a fixed order:
 * Redis, XCache, ZooKeeper, Kafka, then Elasticsearch. Every source passes through add, which
 * skips empty values, so a missing setting just leaves its type out. Only Kafka needs parsing,
 * from the JSON log configuration, and a parse failure is logged and treated as absent.
 */
package kd.bos.eye.api.sso.components;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.bos.zk.ZKFactory;

/**
 * The middleware this node is configured with: a list of {type, url} for the Redis cache
 * (redis.serversForCache), XCache (xcache.client.serversForCache and its suffixed forms), the
 * ZooKeeper servers the node is connected to, the Kafka brokers of the log output (brokerList of
 * the setting log.config) and the log Elasticsearch (monitor.es.url).
 */
public class MiddlewareListApiHandler extends AbstractHttpHandler {
    private static final Log log = LogFactory.getLog(MiddlewareListApiHandler.class);

    private static final String XCACHE_SERVERS = "xcache.client.serversForCache";

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        List<Map<String, String>> list = new ArrayList<>();
        add(list, "redis", System.getProperty("redis.serversForCache"));
        Properties properties = System.getProperties();
        // A TreeSet sorts the names, so the XCache entries come out in a stable order, with the
        // base key before xcache.client.serversForCache.a.
        for (String name : new TreeSet<>(properties.stringPropertyNames())) {
            // Matches the base key and any dotted suffix, but not a longer name such as
            // serversForCacheX.
            if (name.equals(XCACHE_SERVERS) || name.startsWith(XCACHE_SERVERS + ".")) {
                add(list, "xcache", properties.getProperty(name));
            }
        }
        // The pool's keys are its server strings; the sorted copy gives a stable order and leaves
        // the live map only read.
        for (String servers : new TreeSet<>(ZKFactory.poolMap.keySet())) {
            add(list, "zookeeper", servers);
        }
        add(list, "kafka", kafkaBrokers(System.getProperty("log.config")));
        add(list, "elasticsearch", System.getProperty("monitor.es.url"));

        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(0);
        response.setMsg("success");
        response.setData(list);
        writeJson(JSONUtils.toString(response), exchange);
    }

    private static void add(List<Map<String, String>> list, String type, String url) {
        // Null and empty values both skip the entry.
        if (StringUtils.isNotEmpty(url)) {
            // Insertion order is kept, type first, then url.
            Map<String, String> item = new LinkedHashMap<>();
            item.put("type", type);
            item.put("url", url);
            list.add(item);
        }
    }

    /**
     * The brokerList of the "kafka" section of the log configuration (a JSON object), or null.
     */
    static String kafkaBrokers(String logConfig) {
        // A null or empty configuration means no Kafka entry.
        if (StringUtils.isEmpty(logConfig)) {
            return null;
        }
        try {
            // {"kafka":{"brokerList":"k1:9092"}} gives k1:9092, and a configuration without a
            // kafka object gives null.
            JSONObject kafka = JSON.parseObject(logConfig).getJSONObject("kafka");
            return kafka == null ? null : kafka.getString("brokerList");
        } catch (RuntimeException e) {
            log.warn("log.config is not readable: " + e.getMessage());
            return null;
        }
    }
}
