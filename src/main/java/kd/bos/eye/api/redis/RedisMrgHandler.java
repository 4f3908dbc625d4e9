/*
 * Serves a Redis monitoring page over HTTP. handle0 parses a JSON body, takes the endpoint name
 * from the path after "/redis/", and either streams an .xlsx report of large keys for one node or
 * returns a JSON summary. The summary path reads the private poolMap of RedisFactory by reflection
 * and walks each non-XCache pool URL. For each one it collects INFO fields and up to 20 slow-log
 * entries, and can look up one key's value on the selected node. The export path scans every key
 * of one node with SCAN and measures each with MEMORY USAGE. It keeps those at or over a size
 * threshold as RedisStatisticsVO rows and writes them into a workbook sorted by size.
 */
package kd.bos.eye.api.redis;

import com.sun.net.httpserver.HttpExchange;

import java.io.Closeable;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.redis.JedisClient;
import kd.bos.redis.RedisFactory;
import kd.bos.redis.RedisProtocols;
import kd.bos.redis.pool.Pool0;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisCluster;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.util.Slowlog;

/**
 * web redis页面处理类.
 */
public class RedisMrgHandler extends AbstractHttpHandler implements Serializable {
    /**
     * Operation logger; basicInfo writes an entry only when the request named a key.
     */
    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final Log LOG = LogFactory.getLog(RedisMrgHandler.class);

    /**
     * Comma-separated INFO field names sent to the page under "keys"; used only when the system
     * property monitor.redis.highlightkeys is unset.
     */
    private static String DEFAULT_HIGHLIGHT_KEYS = "connected_clients,used_memory_human,rejected_connections,allocator_used_memory_human,allocator_out_of_memory,timer_eviction_cache";

    /**
     * Resolved once at class load, so the property must be set before this class is first used;
     * the default splits into six names.
     */
    private static final String[] HIGH_LIGHT_KEYS = System
            .getProperty("monitor.redis.highlightkeys", DEFAULT_HIGHLIGHT_KEYS).split(",");

    /**
     * Has no fields, so one shared instance can serve every request.
     */
    private SlowLogComparator comparator = new SlowLogComparator();

    /**
     * Dispatches on the path suffix: only "exportBigKey" with a non-empty node produces a
     * spreadsheet download. Every other suffix, including an export request with no node, falls
     * through to the JSON summary.
     */
    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        RedisRequest params;
        try {
            params = ExchangeVueUtils.parsePostJson(exchange, RedisRequest.class);
        } catch (Exception e) {
            // An unparsable body ends the request here with a JSON error reply.
            LOG.error("Error when parse redis request", e);
            // An unparsable body ends the request with code -1 and nothing else in the reply.
            writeJson(JSONUtils.toString(Collections.singletonMap("code", -1)), exchange);
            return;
        }
        // Filled by basicInfo; exeCommand may add "commandData" to the same map.
        Map<String, Object> response = new HashMap<String, Object>(4);
        //从连接池工厂里取出每个连接池的url
        Set<String> redisEndpoints = getRedisUrls();
        URI uri = exchange.getRequestURI();
        // eg /redis/basicInfo
        String reqPath = uri.getPath();
        // Example: "/redis/basicInfo" yields endPoint "basicInfo", and "/eye/redis/exportBigKey"
        // yields "exportBigKey", since everything before "/redis/" is ignored.
        int pos = reqPath.indexOf("/redis/");
        String endPoint = reqPath.substring(pos + "/redis/".length());
        if (endPoint.equals("exportBigKey") && StringUtils.isNotEmpty(params.getNode())) {
            // These headers are set here because HttpExchange headers can no longer change once
            // exportBigKey calls sendResponseHeaders.
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=redisBigKey.xlsx");
            exportBigKey(exchange, params, redisEndpoints);
            // Closing the exchange ends the download; this path never calls writeJson.
            exchange.close();
        } else {
            basicInfo(exchange, params, response, redisEndpoints);
            writeJson(JSONUtils.toString(response), exchange);
        }
    }

    /**
     * For each pool URL it adds a dropdown entry whose label and value are the URL cut at the
     * first '/'. It then opens a client, stores runtime info and slow log under that prefix, and
     * runs the optional key lookup. Example: "host:6379/x" becomes node "host:6379", and a URL
     * without '/' is used whole.
     */
    private void basicInfo(HttpExchange exchange, RedisRequest params, Map<String, Object> response, Set<String> redisEndpoints) {
        // 格式化时间
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        List<Map<String, String>> nodeData = new ArrayList<Map<String, String>>(10);
        Map<String, Object> redisInfo = new HashMap<String, Object>(1);
        //如果没有连接池，就不取节点信息
        if (!redisEndpoints.isEmpty()) {
            // 如果有多个cacheurl，就循环
            for (String url : redisEndpoints) {
                int index = url.indexOf('/');
                String substring = url;
                if (index != -1) {
                    substring = url.substring(0, index);
                }
                Map<String, String> nodeTemp = new HashMap<String, String>(2);
                nodeTemp.put("label", substring);
                nodeTemp.put("value", substring);
                nodeData.add(nodeTemp);
                JedisClient client = RedisFactory.getJedisClient(url);
                try {
                    Map<String, Object> dataMap = new HashMap<String, Object>(4);
                    dataMap.put("canAnalysisBigKeys", RedisProtocols.isXCache(url));
                    List<Map<String, String>> runtimeList = getRuntimeList(client);
                    dataMap.put("runtimeList", runtimeList);
                    List<Map<String, Object>> slowList = getSlowList(client, dateFormat);
                    dataMap.put("slowList", slowList);
                    String node = params.getNode();
                    String kv = params.getKv();
                    String field = params.getField();
                    // exeCommand writes to the shared response only for URLs containing the
                    // requested node, so a later matching URL overwrites an earlier one's
                    // commandData.
                    exeCommand(node, url, kv, field, client, response);
                    redisInfo.put(substring, dataMap);
                } finally {
                    if (client != null) {
                        client.close();
                    }
                }
            }
        }
        // A null cluster name is sent as a single space.
        response.put("clusterName", Instance.getClusterName() == null ? " " : Instance.getClusterName());
        response.put("code", 0);
        response.put("data", redisInfo);
        response.put("nodeData", nodeData);
        response.put("keys", HIGH_LIGHT_KEYS);
        // Only requests that named a key are logged, with node and key filled into the message.
        if (StringUtils.isNotEmpty(params.getKv())) {
            OPLOGGER.opLog(exchange, OpType.EXECUTE,
                    LangRes.get("RedisMrgHandler_3", "Redis监控"),
                    LangRes.get("RedisMrgHandler_5", "查询了 {0} 节点中，KEY为 {1} 的缓存值",
                            params.getNode(), params.getKv())
            );
        }
    }

    /**
     * Needs a node; getScanJedis picks the first non-XCache pool whose URL contains it. SCAN with
     * MATCH * COUNT 500 loops until the cursor returns to "0", holding all key names in memory.
     * The first key is then probed with MEMORY USAGE, and each key is measured and filtered
     * through getAllDataByMemoryUsage. TYPE, TTL and element reads go through a separate
     * JedisClient.
     */
    private void exportBigKey(HttpExchange exchange, RedisRequest params, Set<String> redisEndpoints) {
        // Child-key columns and per-element rows are off unless
        // redis.bigkey.export.childkey.enable is "true".
        Boolean exportChildKeyEnable = Boolean.parseBoolean(
                System.getProperty("redis.bigkey.export.childkey.enable", "false"));
        //大key导出到excel
        List<RedisStatisticsVO> redisStatisticsVOList;
        String node = params.getNode();
        redisStatisticsVOList = new ArrayList<>(500);
        try (ScanJedis scanJedis = getScanJedis(node)) {
            String pattern = "*";
            List<String> scanKeySet = new ArrayList<>();
            ScanParams scanParams = new ScanParams();
            scanParams.match(String.format("%s", pattern));
            String cursor = ScanParams.SCAN_POINTER_START;
            int scanSize = 500;
            scanParams.count(scanSize);
            //count为按scanSize累加的估算值，实际扫描出的key数量可能不同
            int count = 0;
            while (true) {
                count = count + scanSize;
                ScanResult<String> scanResult = scanJedis.scan(cursor, scanParams);
                scanKeySet.addAll(scanResult.getResult());
                // SCAN reports a finished iteration by returning cursor "0", which equals
                // SCAN_POINTER_START.
                if (ScanParams.SCAN_POINTER_START.equals(scanResult.getCursor())) {
                    LOG.info("scan success,pattern:{},keySize:{},count:{}", pattern, scanKeySet.size(), count);
                    break;
                }
                cursor = scanResult.getCursor();
            }
            // By default keys smaller than 1048576 bytes (1 MiB) are skipped and at most 10 child
            // elements per key are kept; both limits can be overridden through system properties.
            long limitValueSize = Long.getLong("redis.bigkey.export.limit.value", 1024 * 1024L);
            int limitItemSize = Integer.getInteger("redis.bigkey.export.limit.item", 10);
            if (scanKeySet.size() > 0) {
                //先探测一个key，看memory usage是否支持
                try {
                    // One MEMORY USAGE call with 100 samples checks that the server supports the
                    // command before any key is measured; on failure the export stops here.
                    scanJedis.memoryUsage(scanKeySet.get(0), 100);
                } catch (Exception e) {
                    LOG.error("memory usage not support!");
                    return;
                }
                JedisClient jedisClient = null;
                // Matching is by substring, as in getScanJedis, and the first match in set
                // iteration order wins.
                for (String tempRedisUrl : redisEndpoints) {
                    if (tempRedisUrl.contains(node)) {
                        jedisClient = RedisFactory.getJedisClient(tempRedisUrl);
                        break;
                    }
                }
                if (jedisClient == null) {
                    return;
                }
                try {
                    for (String tempKey : scanKeySet) {
                        // Per-key failures are logged and skipped, so a key removed or changed
                        // between SCAN and measurement does not abort the whole export.
                        try {
                            getAllDataByMemoryUsage(jedisClient, scanJedis, tempKey, limitValueSize, limitItemSize, redisStatisticsVOList, exportChildKeyEnable);
                        } catch (Exception e) {
                            LOG.error("redis getAll data with key:" + tempKey + " error.", e);
                        }
                    }
                } finally {
                    jedisClient.close();
                }
            }
        }
        // Built after try-with-resources has closed the scan connection, so no Redis connection is
        // held while the workbook is written.
        Workbook workbook = exportToExcel(redisStatisticsVOList, exportChildKeyEnable);
        try {
            // A length of 0 makes HttpExchange use chunked transfer encoding, since the workbook's
            // size is not known before writing.
            exchange.sendResponseHeaders(200, 0);
            workbook.write(exchange.getResponseBody());
        } catch (Exception e) {
            LOG.error("workbook write OutputStream error", e);
        } finally {
            IOUtils.closeQuietly(workbook);
        }
    }

    /**
     * Row 0 is a header with five columns: key, type, element count, bytes and TTL. Two child
     * columns are added when enabled. Every header cell except type gets a hover comment. One row
     * follows per key, sorted by byte size descending. When enabled, each key row is followed by
     * one row per child element, with columns 0 to 4 left blank.
     */
    private Workbook exportToExcel(List<RedisStatisticsVO> redisStatisticsVOList, Boolean exportChildKeyEnable) {
        Workbook workbook = new XSSFWorkbook();
        Sheet sheet = workbook.createSheet("redisBigKey");
        CreationHelper createHelper = workbook.getCreationHelper();
        // Row and Column count start at 0
        int unit = 256;
        Row row = sheet.createRow(0);
        // One drawing per sheet holds all the header comments below.
        Drawing draw = row.getSheet().createDrawingPatriarch();
        sheet.setColumnWidth(0, 70 * unit);
        Cell cell0 = row.createCell(0);
        cell0.setCellValue(LangRes.get("RedisMrgHandler_6", "key名称"));
        ClientAnchor anchor0 = createHelper.createClientAnchor();
        anchor0.setCol1(cell0.getColumnIndex());
        anchor0.setRow1(cell0.getRowIndex());
        // Each comment box spans two columns and two rows starting at the cell it annotates.
        anchor0.setCol2(anchor0.getCol1() + 2);
        anchor0.setRow2(anchor0.getRow1() + 2);
        Comment comment0 = draw.createCellComment(anchor0);
        comment0.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_7", "一级key名称")));
        cell0.setCellComment(comment0);

        Cell cell1 = row.createCell(1);
        sheet.setColumnWidth(1, 10 * unit);
        cell1.setCellValue(LangRes.get("RedisMrgHandler_8", "类型"));
        Cell cell2 = row.createCell(2);
        sheet.setColumnWidth(2, 10 * unit);
        cell2.setCellValue(LangRes.get("RedisMrgHandler_9", "元素个数"));
        ClientAnchor anchor2 = createHelper.createClientAnchor();
        anchor2.setCol1(cell2.getColumnIndex());
        anchor2.setRow1(cell2.getRowIndex());
        anchor2.setCol2(anchor2.getCol1() + 2);
        anchor2.setRow2(anchor2.getRow1() + 2);
        Comment comment2 = draw.createCellComment(anchor2);
        comment2.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_10", "当key的类型为Hash、List、Set或Zset时，则显示该key的元素个数")));
        cell2.setCellComment(comment2);

        sheet.setColumnWidth(3, 10 * unit);
        Cell cell3 = row.createCell(3);
        cell3.setCellValue(LangRes.get("RedisMrgHandler_11", "value实际大小（byte）"));
        ClientAnchor anchor3 = createHelper.createClientAnchor();
        anchor3.setCol1(cell3.getColumnIndex());
        anchor3.setRow1(cell3.getRowIndex());
        anchor3.setCol2(anchor3.getCol1() + 2);
        anchor3.setRow2(anchor3.getRow1() + 2);
        Comment comment3 = draw.createCellComment(anchor3);
        comment3.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_12", "key的value值实际大小")));
        cell3.setCellComment(comment3);

        sheet.setColumnWidth(4, 10 * unit);
        Cell cell4 = row.createCell(4);
        cell4.setCellValue(LangRes.get("RedisMrgHandler_13", "key过期时间（s）"));
        ClientAnchor anchor4 = createHelper.createClientAnchor();
        anchor4.setCol1(cell4.getColumnIndex());
        anchor4.setRow1(cell4.getRowIndex());
        anchor4.setCol2(anchor4.getCol1() + 2);
        anchor4.setRow2(anchor4.getRow1() + 2);
        Comment comment4 = draw.createCellComment(anchor4);
        comment4.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_14", "显示ttl命令返回的键剩余生存时间")));
        cell4.setCellComment(comment4);
        if (exportChildKeyEnable) {
            sheet.setColumnWidth(5, 70 * unit);
            Cell cell5 = row.createCell(5);
            cell5.setCellValue(LangRes.get("RedisMrgHandler_15", "二级key名称"));
            ClientAnchor anchor5 = createHelper.createClientAnchor();
            anchor5.setCol1(cell5.getColumnIndex());
            anchor5.setRow1(cell5.getRowIndex());
            anchor5.setCol2(anchor5.getCol1() + 2);
            anchor5.setRow2(anchor5.getRow1() + 2);
            Comment comment5 = draw.createCellComment(anchor5);
            comment5.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_15", "二级key名称")));
            cell5.setCellComment(comment5);

            sheet.setColumnWidth(6, 10 * unit);
            Cell cell6 = row.createCell(6);
            cell6.setCellValue(LangRes.get("RedisMrgHandler_16", "二级key长度"));
            ClientAnchor anchor6 = createHelper.createClientAnchor();
            anchor6.setCol1(cell6.getColumnIndex());
            anchor6.setRow1(cell6.getRowIndex());
            anchor6.setCol2(anchor6.getCol1() + 2);
            anchor6.setRow2(anchor6.getRow1() + 2);
            Comment comment6 = draw.createCellComment(anchor6);
            comment6.setString(createHelper.createRichTextString(LangRes.get("RedisMrgHandler_16", "二级key长度")));
            cell6.setCellComment(comment6);
        }

        //按value大小降序排序
        Collections.sort(redisStatisticsVOList, (o1, o2) -> (int) (o2.getByteSize() - o1.getByteSize()));
        // Data starts below the header, and currentRow advances apart from i because child rows
        // are interleaved between key rows.
        int currentRow = 1;
        for (int i = 0; i < redisStatisticsVOList.size(); i++) {
            Row tempRow = sheet.createRow(currentRow);
            RedisStatisticsVO statisticsVO = redisStatisticsVOList.get(i);
            Cell tempCell0 = tempRow.createCell(0);
            tempCell0.setCellValue(statisticsVO.getKey());
            Cell tempCell1 = tempRow.createCell(1);
            tempCell1.setCellValue(statisticsVO.getKeyType());
            Cell tempCell2 = tempRow.createCell(2);
            tempCell2.setCellValue(statisticsVO.getItemSize());
            Cell tempCell3 = tempRow.createCell(3);
            tempCell3.setCellValue(statisticsVO.getByteSize());
            Cell tempCell4 = tempRow.createCell(4);
            tempCell4.setCellValue(statisticsVO.getTtl());
            currentRow++;
            if (exportChildKeyEnable) {
                for (RedisStatisticsVO.ChildStatisticsVO childStatisticsVO : statisticsVO.getItemVOList()) {
                    Row tempChildRow = sheet.createRow(currentRow);
                    // Blank cells keep the child row aligned under the parent's columns.
                    tempChildRow.createCell(0);
                    tempChildRow.createCell(1);
                    tempChildRow.createCell(2);
                    tempChildRow.createCell(3);
                    tempChildRow.createCell(4);
                    Cell tempChildCell5 = tempChildRow.createCell(5);
                    tempChildCell5.setCellValue(childStatisticsVO.getKey());
                    Cell tempChildCell6 = tempChildRow.createCell(6);
                    tempChildCell6.setCellValue(childStatisticsVO.getLength());
                    currentRow++;
                }
            }
        }
        return workbook;
    }

    /**
     * A key whose MEMORY USAGE is at or above limitValueSize gets a VO with type, size, element
     * count and TTL, appended to the shared list. Example: with a limit of 1048576, a usage of
     * 1048576 is kept and 1048575 is dropped. When child export is on, the elements are fetched
     * and turned into child entries. These are sorted by length, longest first, and cut to
     * limitItemSize.
     */
    private static void getAllDataByMemoryUsage(JedisClient jedisClient, ScanJedis scanJedis, String key, long limitValueSize, int limitItemSize,
                                                List<RedisStatisticsVO> redisStatisticsVOList, Boolean exportChildKeyEnable) {
        long size = scanJedis.memoryUsage(key, 100);
        if (size >= limitValueSize) {
            RedisStatisticsVO statisticsVO = new RedisStatisticsVO();
            String keyType = jedisClient.type(key);
            statisticsVO.setKey(key);
            statisticsVO.setKeyType(keyType);
            statisticsVO.setByteSize(size);
            statisticsVO.setItemSize(getItemSize(jedisClient, keyType, key));
            statisticsVO.setTtl(jedisClient.ttl(key));
            redisStatisticsVOList.add(statisticsVO);
            // A limit of 0 or less disables child rows even when the export flag is on.
            if (exportChildKeyEnable && limitItemSize > 0) {
                Object value = getValueByLimitItemSize(jedisClient, key, keyType, limitItemSize);
                if (value != null) {
                    addItemValueForMemoryUsage(statisticsVO, keyType, value, limitItemSize);
                    Collections.sort(statisticsVO.getItemVOList(), (o1, o2) -> (int) (o2.getLength() - o1.getLength()));
                    // Taking the minimum keeps subList in range when the key has fewer children
                    // than the limit.
                    int minItemSize = Math.min(statisticsVO.getItemVOList().size(), limitItemSize);
                    statisticsVO.setItemVOList(statisticsVO.getItemVOList().subList(0, minItemSize));
                }
            }
        }

    }

    /**
     * For a hash there is one child per field, holding the field name and the character length of
     * its value. For a list or zset the child key is the element's zero-based position in the
     * fetched collection, as text, holding the element's character length. Other types add no
     * children.
     */
    private static void addItemValueForMemoryUsage(RedisStatisticsVO statisticsVO, String keyType, Object value, Integer itemLimit) {
        if ("hash".equalsIgnoreCase(keyType)) {
            for (Map.Entry<String, String> item : ((Map<String, String>) value).entrySet()) {
                RedisStatisticsVO.ChildStatisticsVO childItemObject = new RedisStatisticsVO.ChildStatisticsVO();
                childItemObject.setKey(item.getKey());
                childItemObject.setLength(item.getValue().length());
                statisticsVO.getItemVOList().add(childItemObject);
            }
        } else if ("list".equalsIgnoreCase(keyType)
                || "zset".equalsIgnoreCase(keyType)) {
            int i = 0;
            for (String item : (Collection<String>) value) {
                RedisStatisticsVO.ChildStatisticsVO childItemObject = new RedisStatisticsVO.ChildStatisticsVO();
                // Positions follow the order from LRANGE or ZRANGE; the later sort by length does
                // not renumber them.
                childItemObject.setKey(i + "");
                childItemObject.setLength(item.length());
                statisticsVO.getItemVOList().add(childItemObject);
                i++;
            }
        }
    }

    /**
     * Common view of single-node and cluster connections for SCAN and MEMORY USAGE, letting
     * exportBigKey use try-with-resources with either; close is redeclared without IOException.
     */
    private interface ScanJedis extends Closeable {

        ScanResult<String> scan(String cursor, ScanParams params);

        Long memoryUsage(String key, int samples);

        @Override
        void close();
    }

    /**
     * Jedis
     */
    private static class CommonScanJedis implements ScanJedis {

        private Jedis jedis;

        public CommonScanJedis(Jedis jedis) {
            this.jedis = jedis;
        }

        @Override
        public ScanResult<String> scan(String cursor, ScanParams params) {
            return jedis.scan(cursor, params);
        }

        @Override
        public Long memoryUsage(String key, int samples) {
            return jedis.memoryUsage(key, samples);
        }

        @Override
        public void close() {
            jedis.close();
        }
    }

    /**
     * 集群JedisCluster
     */
    private static class ClusterScanJedis implements ScanJedis {

        private JedisCluster jedis;

        public ClusterScanJedis(JedisCluster jedis) {
            this.jedis = jedis;
        }

        @Override
        public ScanResult<String> scan(String cursor, ScanParams params) {
            return jedis.scan(cursor, params);
        }

        @Override
        public Long memoryUsage(String key, int samples) {
            return jedis.memoryUsage(key, samples);
        }

        @Override
        public void close() {
            // 集群连接不在此关闭
        }
    }

    /**
     * Returns null when no non-XCache pool URL contains node. Otherwise it takes one resource from
     * that pool and wraps it by its runtime type; any type other than Jedis or JedisCluster throws
     * RuntimeException.
     */
    public ScanJedis getScanJedis(String node) {
        ScanJedis scanJedis = null;
        Pool0<?> pool0 = null;
        Map<String, Pool0<?>> poolMap = getRedisFactoryPoolMap();
        for (Map.Entry<String, Pool0<?>> entry : poolMap.entrySet()) {
            String tempUrl = entry.getKey();
            if (!RedisProtocols.isXCache(tempUrl) && tempUrl.contains(node)) {
                pool0 = entry.getValue();
                break;
            }
        }
        if (pool0 != null) {
            Object jedis = pool0.getResource();
            if (jedis instanceof Jedis) {
                scanJedis = new CommonScanJedis((Jedis) jedis);
            } else if (jedis instanceof JedisCluster) {
                scanJedis = new ClusterScanJedis((JedisCluster) jedis);
            } else {
                throw new RuntimeException("Not implements: " + jedis.getClass().getName());
            }
        }
        return scanJedis;
    }

    /**
     * The switch matches the TYPE reply exactly, in lower case. Hash and set return all members.
     * List and zset are read by index range from 0 to limitItemSize, and string returns the value.
     * Other types return null, so the caller adds no children.
     */
    private static Object getValueByLimitItemSize(JedisClient jedisClient, String parentKey, String keyType, long limitItemSize) {
        switch (keyType) {
            case "hash":
                return jedisClient.hgetAll(parentKey);
            case "list":
                return jedisClient.lrange(parentKey, 0, limitItemSize);
            case "set":
                return jedisClient.smembers(parentKey);
            case "zset":
                return jedisClient.zrange(parentKey, 0, limitItemSize);
            case "string":
                return jedisClient.get(parentKey);
            default:
                return null;
        }
    }

    /**
     * Counts elements with HLEN, LLEN, SCARD or ZCARD according to the type; strings and
     * unrecognized types report 0.
     */
    private static Long getItemSize(JedisClient jedisClient, String keyType, String key) {
        if ("string".equalsIgnoreCase(keyType)) {
            return 0L;
        }
        if ("hash".equalsIgnoreCase(keyType)) {
            return jedisClient.hlen(key);
        }
        if ("list".equalsIgnoreCase(keyType)) {
            return jedisClient.llen(key);
        }
        if ("set".equalsIgnoreCase(keyType)) {
            return jedisClient.scard(key);
        }
        if ("zset".equalsIgnoreCase(keyType)) {
            return jedisClient.zcard(key);
        }
        return 0L;
    }

    /**
     * 获取url
     */
    private Set<String> getRedisUrls() {
        Set<String> urls = new HashSet<String>();
        try {
            Map<String, Pool0<?>> poolMap = getRedisFactoryPoolMap();
            poolMap.forEach((k, v) -> {
                if (!RedisProtocols.isXCache(k)) {
                    urls.add(k);
                }
            });
            return urls;
        } catch (Exception e) {
            return urls;
        }
    }

    /**
     * 通过反射获取RedisFactory中的连接池
     */
    private Map<String, Pool0<?>> getRedisFactoryPoolMap() {
        try {
            Class<?> redisFactoryClass = Class.forName("kd.bos.redis.RedisFactory");
            Field field = redisFactoryClass.getDeclaredField("poolMap");
            field.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<String, Pool0<?>> poolMap = (Map<String, Pool0<?>>) field.get(redisFactoryClass);
            return poolMap;
        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, "getRedisFactoryPoolMap error!!");
        }
    }

    /**
     * 获取redis参数
     */
    private List<Map<String, String>> getRuntimeList(JedisClient client) {
        List<Map<String, String>> runtimeList = new ArrayList<Map<String, String>>();
        List<Map> infos = null;
        try {
            infos = client.getRedisInfo();
        } catch (Exception e) {
            LOG.error("redis getRuntimeList error", e);
        }
        if (infos != null) {
            for (Map info : infos) {
                Set<Map.Entry<String, String>> set = info.entrySet();
                for (Map.Entry<String, String> entry : set) {
                    Map<String, String> runtimeMap = new HashMap<String, String>(8);
                    String key = entry.getKey();
                    String value = entry.getValue();
                    runtimeMap.put("key", key);
                    runtimeMap.put("value", value);
                    runtimeList.add(runtimeMap);
                }
            }
        }
        return runtimeList;
    }

    /**
     * 获取redis慢指令
     */
    private List<Map<String, Object>> getSlowList(JedisClient client, SimpleDateFormat dateFormat) {
        List<Map<String, Object>> slowList = new ArrayList<Map<String, Object>>();
        List<Slowlog> logs = null;
        try {
            logs = client.getLogs(20L);
        } catch (Exception e) {
            LOG.error("redis getSlowList error", e);
        }
        if (logs != null) {
            Collections.sort(logs, comparator);
            for (Slowlog log : logs) {
                Map<String, Object> slowMap = new HashMap<String, Object>(3);
                slowMap.put("time", dateFormat.format(new Date(log.getTimeStamp() * 1000)));
                slowMap.put("log", log.getArgs());
                slowMap.put("costTime", log.getExecutionTime() / 1000);
                slowList.add(slowMap);
            }
        }
        return slowList;
    }

    /**
     * 执行Redis查询指令.
     */
    private void exeCommand(String node, String url, String kv, String field,
                            JedisClient client, Map<String, Object> response) {
        kv = kv == null ? "" : kv.trim();
        if (node != null && url.contains(node)) {
            if (kv.length() > 0) {
                String type = client.type(kv);
                switch (type) {
                    case "string":
                        response.put("commandData", client.get(kv));
                        break;
                    case "hash":
                        if (StringUtils.isEmpty(field)) {
                            Map<String, String> hgetAll = client.hgetAll(kv);
                            response.put("commandData", hgetAll.toString());
                            break;
                        } else {
                            String fieldValue = client.hget(kv, field);
                            response.put("commandData", fieldValue);
                            break;
                        }
                    default:
                }

            }
        }
    }

    /**
     * 按执行耗时降序排序
     */
    private static class SlowLogComparator implements Comparator<Slowlog> {
        @Override
        public int compare(Slowlog o1, Slowlog o2) {
            if (o1.getExecutionTime() > o2.getExecutionTime()) {
                return -1;
            } else if (o1.getExecutionTime() == o2.getExecutionTime()) {
                return 0;
            } else {
                return 1;
            }
        }

    }
}
