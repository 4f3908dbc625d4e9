/*
 * Reports status for every configured xcache node. Server URLs are gathered from the base
 * "xcache.client.serversForCache" property and its suffixed variants, then filtered by
 * RedisProtocols.isXCache. mservice URLs are expanded through their elector into one node per
 * host, while all other URLs become single hosting nodes. For each distinct node, an unpooled
 * client is opened and its INFO entries and slow log are gathered; only the node that matches the
 * request also gets a key lookup and a big-key analysis. The reply holds the node list, per-node
 * data, highlight keys, cluster name and whether xcache use is enabled.
 */
package kd.bos.eye.api.xcache;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.elect.ElectFactory;
import kd.bos.elect.Elector;
import kd.bos.elect.Node;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisProtocols;
import kd.bos.redis.analysis.AnalysisResult;
import kd.bos.redis.analysis.BigKeyAnalysis;
import kd.bos.redis.analysis.KeySummary;
import kd.bos.redis.wrapper.Wrapper;
import kd.bos.redis.xcache.XCacheJedisClientCreator;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import redis.clients.jedis.util.Slowlog;

public class XCacheMrgHandler extends AbstractHttpHandler implements Serializable {

    private static final Log LOG = LogFactory.getLog(XCacheMrgHandler.class);
    private static String DEFAULT_HIGHLIGHT_KEYS = "allocator_used_memory_human,allocator_out_of_memory,timer_eviction_cache";
    /**
     * The highlight keys come from a comma-separated system property that is read once at class
     * load; otherwise the defaults above apply.
     */
    private static final String[] HIGH_LIGHT_KEYS = System.getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHLIGHT_KEYS).split(",");

    private Set<String> getXCacheUrls() {
        try {
            Set<String> allConfigXCacheUrls = getAllConfigXCacheUrls();
            // Any failure while collecting or filtering URLs yields an empty set, so the handler
            // then reports no nodes instead of failing.
            return allConfigXCacheUrls.stream().filter(RedisProtocols::isXCache).collect(Collectors.toSet());
        }catch (Exception e){
            return Collections.emptySet();
        }
    }

    private static Set<String> getAllConfigXCacheUrls() {
        return getAllConfigXCacheUrls(System.getProperties());
    }

    // 收集基础配置项及其带后缀的配置项中的xcache地址
    static Set<String> getAllConfigXCacheUrls(final Properties properties) {
        Set<String> allConfigXCacheUrls = new HashSet<>();

        // Names shorter than the base key cannot match either form, so they are skipped early.
        int minLen = "xcache.client.serversForCache".length();
        String xcacheSessionlessPrefix = "xcache.client.serversForCache.";
        for(String each: properties.stringPropertyNames()){
            if(each.length()<minLen){
                continue;
            }
            if(each.length()==minLen&&each.equals("xcache.client.serversForCache")){
                allConfigXCacheUrls.add(properties.getProperty(each));
                continue;
            }
            // A suffixed key needs at least one character after the dot:
            // "xcache.client.serversForCache.a" counts, while "xcache.client.serversForCache." and
            // "xcache.client.serversForCacheX" do not.
            if(each.length()>xcacheSessionlessPrefix.length()&&each.startsWith(xcacheSessionlessPrefix)){
                allConfigXCacheUrls.add(properties.getProperty(each));
            }
        }
        return allConfigXCacheUrls;
    }

    private List<XCacheNode> getXCacheNodes() {
        return getXCacheNodes(getXCacheUrls());
    }

    private List<XCacheNode> getXCacheNodes(Set<String> urls) {
        // Collects the host:port of every mservice node so that hosting entries pointing at the
        // same address can be dropped afterwards.
        Set<String> mserviceNodes = new HashSet<>();
        List<XCacheNode> result = new ArrayList<>();
        for(String url:urls){
            try{
                // A URL that fails to resolve is logged and skipped, so one bad group does not
                // hide the others.
                getXCacheNodeByUrl(url, result, mserviceNodes);
            }
            catch (Exception e){
                LOG.warn(String.format("Error when get xcache node: %s", e.getMessage()));
            }
        }
        // Hosting nodes already covered by an mservice group are removed, then masters are sorted
        // first and the rest are ordered by node string.
        return result.stream().filter(n -> !("hosting".equalsIgnoreCase(n.getMode()) && mserviceNodes.contains(n.getNode()))).sorted((o1, o2) -> o1.isMaster()&&!o2.isMaster()?
                -1:o2.isMaster()&&!o1.isMaster()?1
                :o1.getNode().compareTo(o2.getNode())).collect(Collectors.toList());
    }

    private static void getXCacheNodeByUrl(String url, List<XCacheNode> result, Set<String> mserviceNodes) {
        // mservice URLs take the form xcache_mservice:group:port; for example, group g1 with port
        // 6379 uses elector "xcache_g1" and produces nodes "host:6379".
        String[] info = url.split(":");
        if ("xcache_mservice".equalsIgnoreCase(info[0])) {
            String group = info[1];
            String port = info[2];
            Elector elector = ElectFactory.getElector("xcache_" + group);
            // Each host is compared with the elected master's host to set its master flag.
            String master = elector.getMaster().getHost();
            // Hosts are deduplicated and null hosts are dropped, so each address yields one node.
            Set<String> hosts = elector.getNodes().stream().filter(n -> n.getHost() != null).map(Node::getHost).collect(Collectors.toSet());
            for (String host : hosts) {
                XCacheNode xCacheNode = XCacheNode.createMServiceNode(url, String.format("%s:%s", host, port), host.equals(master));
                result.add(xCacheNode);
                mserviceNodes.add(xCacheNode.getNode());
            }
        } else {
            // Any other URL becomes one hosting node built from the whole URL.
            result.add(XCacheNode.createHostingNode(url));
        }
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        XCacheRequest params;
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // An unparsable body is answered with only code -1, and no node is queried.
            params = ExchangeVueUtils.parsePostJson(exchange, XCacheRequest.class);
        } catch (Exception e) {
            LOG.error("Error when parse xcache request", e);
            writeJson(JSONUtils.toString(Collections.singletonMap("code", -1)), exchange);
            return;
        }
        List<XCacheNode> xcacheNodes = getXCacheNodes();
        Map<String, Map<String, Object>> nodeDataMap = new HashMap<>(8);
        List<XCacheNode> nodeDataList = new ArrayList<>(8);
        Map<String, Object> response = new HashMap<>(8);
        if (!xcacheNodes.isEmpty()) {
            for (XCacheNode xCacheNode : xcacheNodes) {
                // Repeated node addresses are queried once; because of the sort, the first entry
                // seen (a master when there is one) is the one reported.
                if (nodeDataMap.containsKey(xCacheNode.getNode())){
                    continue;
                }
                // try-with-resources closes the unpooled client once this node is done; if
                // creating it throws, the node is left out of the list entirely.
                try (JedisClient client = getUnPooledHostingXCacheClient(xCacheNode.getNode())) {
                    // The node is listed before its data is fetched, so a later failure still
                    // leaves it in the list with partial data.
                    nodeDataList.add(xCacheNode);
                    Map<String, Object> dataMap = new HashMap<>(8);
                    nodeDataMap.put(xCacheNode.getNode(), dataMap);
                    dataMap.put("node", xCacheNode);
                    dataMap.put("runtimeList", getRuntimeList(client));
                    dataMap.put("slowList", getSlowList(client, dateFormat));
                    // Only the node matching the requested node receives the key lookup and the
                    // big-key analysis, and their results go into the top-level response.
                    if (xCacheNode.isMatch(params.getNode())) {
                        tryToSendCommand(params.getKv(), client, response);
                        tryToAnalysisBigKeys(params,client,response);
                    }
                    // The address is trimmed after it has been used as the map key, so the map
                    // keeps the full string while the node object shows, for example, "host:6379"
                    // for "host:6379/opts".
                    xCacheNode.setNode(trimParameters(xCacheNode.getNode()));
                }catch (Exception e) {
                    LOG.warn(String.format("Error when get node information: %s", e.getMessage()));
                }
            }
        }
        response.put("clusterName", Instance.getClusterName() == null ? " " : Instance.getClusterName());
        response.put("code", 0);
        response.put("nodeList", nodeDataList);
        response.put("nodeData", nodeDataMap);
        response.put("keys", HIGH_LIGHT_KEYS);
        // xcache counts as enabled if the client enable property is true or big keys are stored in
        // xcache.
        response.put("xcacheEnabled",isNeedUseXCache());

        writeJson(JSONUtils.toString(response), exchange);

    }

    private boolean isNeedUseXCache() {
        return Boolean.parseBoolean(System.getProperty("xcache.client.enable"))
            || "xcache".equalsIgnoreCase(System.getProperty("bos.cache.bigkey.storetype"));
    }

    /**
     * Cuts the string at the first '/', and returns it unchanged when there is none.
     */
    private static String trimParameters(String url){
        int index = url.indexOf('/');
        String substring = url;
        if(index!=-1){
            substring = url.substring(0,index);
        }
        return substring;
    }

    private static void tryToAnalysisBigKeys(XCacheRequest params, JedisClient client, Map<String, Object> response) {
        // The analysis runs only when both the count and the size are positive and the client
        // supports BigKeyAnalysis.
        if(params.getBigKeyCount()>0&&params.getBigKeySize()>0&&client instanceof BigKeyAnalysis){
            AnalysisResult<KeySummary> result = ((BigKeyAnalysis) client).analysis(params.getBigKeySize(), params.getBigKeyCount());
            response.put("bigKeyAnalysisResult",result);
        }
    }

    private List<Map<String, String>> getRuntimeList(JedisClient client) {
        List<Map<String, String>> runtimeList = new ArrayList<>();
        List<Map> infos = null;
        // A failed INFO call is logged, and the node then reports an empty runtime list.
        try {
            infos = client.getRedisInfo();
        } catch (Exception e) {
            LOG.error("Error occurred when get xcache runtime list information", e);
        }
        if (infos != null) {
            // Each INFO map is flattened into key/value pairs so the page can render them as rows.
            for (Map info : infos) {
                Set<Map.Entry<String, String>> set = info.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    Map<String, String> runtimeMap = new HashMap<>(2);
                    runtimeMap.put("key", entry.getKey());
                    runtimeMap.put("value", entry.getValue());
                    runtimeList.add(runtimeMap);
                }
            }
        }
        return runtimeList;
    }

    private List<Map<String, Object>> getSlowList(JedisClient client, SimpleDateFormat dateFormat) {
        List<Map<String, Object>> slowList = new ArrayList<>();
        List<Slowlog> logs = null;
        try {
            // At most 20 slow log entries are requested, and a failure leaves the list empty.
            logs = client.getLogs(20L);
        } catch (Exception e) {
            LOG.error("Error occurred when get xcache showlog", e);
        }
        if (logs != null) {
            // Entries are ordered slowest first.
            Collections.sort(logs, Comparator.comparing(Slowlog::getExecutionTime).reversed());
            for (Slowlog log : logs) {
                Map<String, Object> slowMap = new HashMap<>(3);
                // The slow log timestamp is in seconds, so it is multiplied by 1000 to build the
                // Date.
                slowMap.put("time", dateFormat.format(new Date(log.getTimeStamp() * 1000L)));
                slowMap.put("log", log.getArgs());
                // Execution time is in microseconds and is converted to milliseconds by integer
                // division, so 2500 becomes 2.
                slowMap.put("costTime", log.getExecutionTime() / 1000L);
                slowList.add(slowMap);
            }
        }
        return slowList;
    }

    private void tryToSendCommand(String kv, JedisClient client, Map<String, Object> response) {
        // A null or blank key sends no command.
        kv = kv == null ? "" : kv.trim();
        if (StringUtils.isNotEmpty(kv)) {
            String type = client.type(kv);
            // Only string and hash keys produce commandData; other types leave it unset.
            switch (type) {
                case "string":
                    response.put("commandData", client.get(kv));
                    break;
                case "hash":
                    Map<String, String> hgetAll = client.hgetAll(kv);
                    response.put("commandData", hgetAll.toString());
                    break;
            }
        }
    }

    /**
     * Each call creates a new unpooled client, and the caller is responsible for closing it.
     */
    private static JedisClient getUnPooledHostingXCacheClient(final String url) {
        return Wrapper.wrap(XCacheJedisClientCreator.create(url));
    }
}
