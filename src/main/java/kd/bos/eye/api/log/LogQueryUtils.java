/*
 * Runs log searches and exports against the configured log data sources, and turns search
 * responses into rows for display. Query, count and export first check the request's time list,
 * then build a search body through QueryParamBuilder. They then pass it, with the data sources
 * matching the request's datasource number, to the querier or exporters that LogDataSourceManager
 * supplies. Export records a task row and then runs the export on one shared background thread,
 * under a named distributed lock. The JSON helpers read the "hits.hits" array of a response,
 * escape message text and reformat UTC timestamps into a local display pattern.
 */
package kd.bos.eye.api.log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.dlock.DLock;
import kd.bos.eye.api.log.LogQuerier.LogQuerier;
import kd.bos.eye.api.log.datasource.LogDataSourceInfo;
import kd.bos.eye.api.log.datasource.LogDataSourceManager;
import kd.bos.eye.api.logexport.LogExportConst;
import kd.bos.eye.api.logexport.LogExportHandler;
import kd.bos.eye.api.logexport.LogExportTaskDAO;
import kd.bos.eye.api.logexport.LogExporter;
import kd.bos.eye.api.logexport.logdatasource.ILogExporter;
import kd.bos.id.ID;
import kd.bos.util.StringUtils;

import org.apache.commons.beanutils.BeanUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 查询日志工具类
 */
public class LogQueryUtils {

    /**
     * Server url to version number, read only by getTotal; a url with no entry makes getTotal
     * detect the shape of "total" from the response itself.
     */
    private static Map<String, Integer> esServerMap = new HashMap<>(2);

    /**
     * One worker thread shared by all exports, so queued export tasks run one after another in
     * submission order, apart from the calling thread.
     */
    private static final ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();

    private static final Logger logger = LoggerFactory.getLogger(LogQueryUtils.class);

    /**
     * elastic查询参数构建
     *
     * @param logQueryRequest
     * @return
     */
    public static String query(LogQueryRequest logQueryRequest) throws Exception {

        // The request is checked before building because the builder reads the first two time
        // entries and would fail on a shorter list.
        checkParams(logQueryRequest, null);

        return query(logQueryRequest, QueryParamBuilder.build(logQueryRequest)
                .builder());
    }

    /**
     * 按数据源查询日志
     *
     * @param logQueryRequest
     * @param queryJson
     * @throws Exception
     * @return
     */
    public static String query(LogQueryRequest logQueryRequest, String queryJson) throws Exception {

        LogQuerier logQuerier = LogDataSourceManager.getLogQuerier();
        checkParams(logQueryRequest, queryJson);
        String dataSourceNumber = logQueryRequest.getDatasource();

        List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getDataSourcesByNumber(dataSourceNumber);
        // The querier gets every data source registered under the request's datasource number and
        // decides how to search and merge them.
        return logQuerier.query(logQueryRequest, queryJson, logDataSourceInfos);

    }

    /**
     * Builds the search body, creates a task row with status 1 and returns at once, leaving the
     * export to the background thread; the caller must hold dLock, which is released here.
     */
    public static void export(LogQueryRequest logQueryRequest, DLock dLock, boolean isMock) throws Exception {

        checkParams(logQueryRequest, null);
        String queryJson = QueryParamBuilder.build(logQueryRequest).builder();
        checkParams(logQueryRequest, queryJson);
        String dataSourceNumber = logQueryRequest.getDatasource();

        List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getDataSourcesByNumber(dataSourceNumber);

        List<ILogExporter> logExporter = LogDataSourceManager.getLogExporter(logQueryRequest, logDataSourceInfos);
        // Task name is the current local time to the second, e.g. 14:05:09 on a given day gives a
        // 14-digit name ending 140509.
        String taskName = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));

        // Mock runs use a fixed task id so tests can find the row; real runs get a fresh generated
        // id.
        long taskid = isMock ? LogExportHandler.UNITTEST_TASKID : ID.genLongId();
        LogExportTaskDAO.getInstance().createTask(taskid, 1, taskName, logQueryRequest.getType());

        // The caller's lock is released once the task row exists, before the export starts, so the
        // caller is not held for the export's duration.
        dLock.unlock();
        // 后台异步导出
        singleThreadExecutor.execute(() -> {
            try (DLock exportTaskDlock = DLock.create("monitor_logexport")) {
                // tryLock does not wait: if another node or task holds "monitor_logexport", this
                // task is marked failed instead of queuing.
                boolean tried = exportTaskDlock.tryLock();
                if (!tried) {
                    LogExportTaskDAO.getInstance()
                            .updateFailedTask(taskid, "Only one export task is allowed to run in the background.");
                    return;
                }

                LogExporter exporter = new LogExporter(taskid);
                // In mock mode nothing is exported, but the task is still closed with status 0 so
                // the success path can be exercised.
                if (!isMock) {
                    exporter.export(taskName, logExporter, logQueryRequest.getSize());
                }
                LogExportTaskDAO.getInstance().updateEndTimeAndStatus(taskid, 0);
            } catch (Exception e) {
                logger.warn("logger export error", e);
                // Any failure is logged and its full stack trace stored on the task row.
                LogExportTaskDAO.getInstance().updateFailedTask(taskid, LogExportConst.getStackTraceAsString(e));
            }
        });
    }

    /**
     * Sorts in place, newest first, by each entry's "_source.@timestamp" parsed with
     * FORMAT_PARRERN in the JVM's default zone; since both sides use the same zone, the order is
     * unaffected.
     */
    public static void sort(List<JSONObject> dataList) {
        // 排序
        SimpleDateFormat sdf = getSimpleDateFormat();
        dataList.sort(new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject o1, JSONObject o2) {
                try {
                    JSONObject source1 = o1.getJSONObject(LogQueryUtils.SOURCE);
                    JSONObject source2 = o2.getJSONObject(LogQueryUtils.SOURCE);
                    String timeStr1 = source1.getString(LogQueryUtils.AT_TIMESTAMP);
                    String timeStr2 = source2.getString(LogQueryUtils.AT_TIMESTAMP);
                    if (timeStr1 == null || timeStr2 == null) {
                        // An entry without a timestamp compares as equal to anything, so it keeps
                        // no fixed position relative to the others.
                        return 0;
                    }
                    Date d1 = sdf.parse(timeStr1);
                    Date d2 = sdf.parse(timeStr2);
                    // 按时间从大到小排序
                    return d2.compareTo(d1);
                } catch (ParseException e) {
                    e.printStackTrace();
                    // An unparsable timestamp also compares as equal rather than aborting the
                    // sort.
                    return 0;
                }
            }
        });
    }

    /**
     * 根据查询条件，查询此条件下的日志总数
     * 
     * @param logQueryRequest
     * @return
     * @throws Exception
     */
    public static int count(LogQueryRequest logQueryRequest) throws Exception {
        checkParams(logQueryRequest, null);

        return count(logQueryRequest, QueryParamBuilder.build(logQueryRequest)
                .builder());
    }

    /**
     * 根据查询条件，查询此条件下的日志总数
     * 
     * @param logQueryRequest
     * @param queryJson
     * @return
     * @throws Exception
     */
    public static int count(LogQueryRequest logQueryRequest, String queryJson) throws Exception {
        checkParams(logQueryRequest, queryJson);
        String dataSourceNumber = logQueryRequest.getDatasource();
        List<LogDataSourceInfo> logDataSourceInfos = LogDataSourceManager.getDataSourcesByNumber(dataSourceNumber);
        return LogDataSourceManager.getLogQuerier().count(logQueryRequest, queryJson, logDataSourceInfos);
    }

    /**
     * Returns the "_source" object of each hit, with missing logtags set to "", messages
     * HTML-escaped and "time" reformatted; a hit that fails any step is dropped.
     */
    public static JSONArray jsonToDataArray(String responseJson) {
        JSONObject resource = JSONObject.parseObject(responseJson);
        SimpleDateFormat dateFormat = getPageViewSdf();
        SimpleDateFormat simpleDateFormat = getSimpleDateFormatUTC();
        JSONArray ret = new JSONArray();
        JSONArray arrays = resource.getJSONObject(HITS).getJSONArray(HITS);
        int size = arrays.size();
        for (int i = 0; i < size; i++) {
            try {
                JSONObject hit = arrays.getJSONObject(i);
                JSONObject source = hit.getJSONObject(SOURCE);
                JSONObject logtags = source.getJSONObject(LOGTAGS);
                if (logtags == null) {
                    source.put(LOGTAGS, EMPTY_STR);
                }
                String message = source.getString(MESSAGE);
                String message2 = source.getString(MESSAGE_2);
                if (!StringUtils.isEmpty(message)) {
                    source.put(MESSAGE, cleanXss(message));
                }
                if (!StringUtils.isEmpty(message2)) {
                    source.put(MESSAGE_2, cleanXss(message2));
                }
                // "time" is read as UTC and written in the JVM's zone, e.g. a value ending
                // T08:00:00.000Z becomes 16:00:00.000 on a UTC+8 JVM; a missing or malformed time
                // drops the hit.
                source.put(TIME, dateFormat.format(simpleDateFormat.parse(source.getString(TIME))));
                ret.add(source);
            } catch (Exception e) {
                // skip
            }
        }
        return ret;
    }

    /**
     * Maps each hit to a LogObject holding the hit's "_id" as logid plus the requested columns; an
     * empty or missing hits array gives an empty list.
     */
    @SuppressWarnings("unchecked")
    public static List<LogObject> jsonToListObject(String responseJson, List<String> columns)
        throws ParseException, IllegalAccessException, InvocationTargetException {
        List<LogObject> logList = new ArrayList<>(8);
        JSONObject js = JSONObject.parseObject(responseJson);
        JSONArray hits = js.getJSONObject(HITS).getJSONArray(HITS);
        if (hits == null || hits.isEmpty()) {
            return logList;
        }
        for (Object object : hits) {
            JSONObject hit = (JSONObject)object;
            JSONObject source = hit.getJSONObject(SOURCE);
            Map<String, Object> log = new HashMap<>();
            log.put(LOGID, hit.get(DOC_ID));
            for (String col : columns) {
                // A dotted column such as "logtags.userId" reads key userId from the nested
                // "logtags" object and stores it under "userId".
                int pos = col.indexOf('.');
                if (pos < 0) {
                    log.put(col, source.get(col));
                } else {
                    String key = col.substring(0, pos);
                    JSONObject json = source.getJSONObject(key);
                    String tagkey = col.substring(pos + 1);
                    Object value;
                    if (json != null) {
                        value = json.get(tagkey);
                    } else {
                        // Without the nested object, the whole dotted name is tried as a flat key,
                        // with "" when absent; a nested object lacking the key gives null instead.
                        value = source.get(col);
                        if (value == null) {
                            value = EMPTY_STR;
                        }
                    }
                    log.put(tagkey, value);
                }
            }

            // 转为String 写入
            log.put(TIMESTAMP, getPageViewSdf()
                .format(getSimpleDateFormatUTC().parse(source.get(LogQueryUtils.AT_TIMESTAMP).toString())));
            // 转换格式
            LogObject logObj = new LogObject();
            // Map keys are copied onto LogObject properties of the same name; the raw "time"
            // string is then overwritten with the converted one.
            BeanUtils.populate(logObj, log);
            // "time" must be among the columns and in the UTC pattern, otherwise parsing fails and
            // the exception leaves this method.
            logObj.setTime(getPageViewSdf().format(getSimpleDateFormatUTC().parse((String)log.get(LogQueryUtils.TIME))));
            logList.add(logObj);
        }
        return logList;
    }

    /**
     * Escapes quotes, angle brackets and slash as HTML entities, e.g. <a> becomes &lt;a&gt;. The
     * slash goes last, and the entities made earlier contain no slash, so nothing is encoded
     * twice.
     */
    private static String cleanXss(String message) {
        // Null and empty messages are returned unchanged.
        if (!StringUtils.isEmpty(message)) {
            message = message.replaceAll("'", "&#39;");
            message = message.replaceAll("<", "&lt;");
            message = message.replaceAll(">", "&gt;");
            message = message.replaceAll("\"", "&quot;");
            message = message.replaceAll("'", "&#x27;");
            message = message.replaceAll("/", "&#x2f;");
        }
        return message;
    }

    public static int getMaxRange() {
        // Reads the JVM system property monitor.log.maxSearchRange as an integer; it falls back to
        // 5 when the property is unset or not a number.
        return Integer.getInteger("monitor.log.maxSearchRange", 5);
    }

    /**
     * UTC 时区的时间解析格式
     */
    private static SimpleDateFormat getSimpleDateFormatUTC() {
        // The pattern's Z is a quoted literal, so the zone comes from this formatter, not from the
        // text; forcing UTC makes the trailing Z mean what it says.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(FORMAT_PARRERN);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat;
    }

    public static SimpleDateFormat getSimpleDateFormat() {
        // A new instance per call, since SimpleDateFormat is not thread-safe; this one uses the
        // JVM's default zone.
        return new SimpleDateFormat(FORMAT_PARRERN);
    }

    public static DateTimeFormatter getDateTimeFormatter() {
        return DateTimeFormatter.ofPattern(FORMAT_PARRERN);
    }

    private static SimpleDateFormat getPageViewSdf() {
        // Display pattern in the JVM's default zone, e.g. 16:00:00.000 keeps milliseconds and
        // drops the T and Z.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * Rejects a null request or one with fewer than two time entries, which the builder reads as
     * start and end; the time values themselves are not checked.
     */
    private static void checkParams(LogQueryRequest logQueryRequest, String queryJson) {
        if (logQueryRequest == null) {
            throw new KDException("The param logQueryRequest can not be null!");
        }
        List<String> times = logQueryRequest.getTime();
        if (times == null || times.isEmpty()) {
            throw new KDException("The param logQueryRequest.time field can not be Empty!");
        }
        if (times.size() < 2) {
            throw new KDException(
                "The param logQueryRequest.time field error,startTime or endTime can not be null!");
        }
    }

    /**
     * Values first compared with Objects.equals get a second chance as doubles, e.g. Integer 5 and
     * Long 5L both become 5.0 and match, as do a Date of 1000 ms and the number 1000.
     */
    public static boolean equals(Object obj1, Object obj2) {
        boolean same = Objects.equals(obj1, obj2);
        if (!same) {
            obj1 = unwrapObjectToCompare(obj1);
            obj2 = unwrapObjectToCompare(obj2);
            same = Objects.equals(obj1, obj2);
        }
        return same;
    }

    public static Object unwrapObjectToCompare(Object obj) {
        if (obj instanceof Date) {
            // Dates become their epoch milliseconds as a double, so they compare equal to numbers
            // of the same value.
            obj = (double) ((Date)obj).getTime();
        } else if (obj instanceof Number) {
            double v1 = ((Number)obj).doubleValue();
            ((Number)obj).longValue();
            // Numbers become doubles; long values above 2^53 can lose precision here, so distinct
            // longs may compare equal.
            return v1;
        }
        return obj;
    }

    /**
     * Reads the hit total from a search response; "hits.total" is a plain number for servers at
     * version 6 or below and an object with a "value" field above that.
     */
    public static int getTotal(JSONObject responseJson, String url) {
        JSONObject hits = responseJson.getJSONObject(HITS);
        Integer version = esServerMap.get(url);
        if (version == null) {
            try {
                return hits.getIntValue(TOTAL);
            } catch (Exception e) { // total是object
                // When no version is known, a failing integer read is taken to mean the object
                // form.
                return hits.getJSONObject(TOTAL).getIntValue("value");
            }
        } else {
            if (version <= 6) {
                return hits.getIntValue(TOTAL);
            } else {
                return hits.getJSONObject(TOTAL).getIntValue("value");
            }
        }
    }

    public static final String TOTAL = "total";
    public static final String LOGTAGS = "logtags";
    public static final String SOURCE = "_source";
    public static final String HITS = "hits";
    public static final String MESSAGE_2 = "message2";
    public static final String MESSAGE = "message";
    public static final String TIME = "time";
    public static final String LOGID = "logid";
    public static final String DOC_ID = "_id";
    public static final String EMPTY_STR = "";
    public static final String AT_TIMESTAMP = "@timestamp";
    public static final String TIMESTAMP = "timestamp";
    /**
     * Timestamps as "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", e.g. a value ending T08:00:00.000Z, used both
     * to parse stored times and to compare them.
     */
    public static final String FORMAT_PARRERN = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

}
