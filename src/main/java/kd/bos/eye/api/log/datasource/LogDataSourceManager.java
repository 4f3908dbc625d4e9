/*
 * Works out which log store (Elasticsearch or ClickHouse) the monitor reads from, using system
 * properties, and builds the source descriptions, queriers and exporters for that store. The store
 * type is read from monitor.log.type when the class loads and is updated by a configuration
 * listener, which also clears the cached multi-source list. getDataSourcesByNumber returns either
 * one all-in-one source built from separate properties or entries from a JSON list property, which
 * is parsed once and cached. getLogExporter then builds one exporter per chosen source; for
 * Elasticsearch, __getIndices first turns the UTC time range into daily index names.
 */
package kd.bos.eye.api.log.datasource;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.log.LogQuerier.CKLogQuerier;
import kd.bos.eye.api.log.LogQuerier.ESLogQuerier;
import kd.bos.eye.api.log.LogQuerier.LogQuerier;
import kd.bos.eye.api.log.LogQueryRequest;
import kd.bos.eye.api.log.LogQueryUtils;
import kd.bos.eye.api.log.QueryParamBuilder;
import kd.bos.eye.api.logexport.logdatasource.CKExporter;
import kd.bos.eye.api.logexport.logdatasource.ESExporter;
import kd.bos.eye.api.logexport.logdatasource.ILogExporter;
import kd.bos.instance.Instance;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;
import kd.sdk.annotation.SdkInternal;

import org.elasticsearch.index.query.BoolQueryBuilder;

/**
 * 日志数据源入口，负责解析获取待查询的日志数据源（es或ck），构造查询器（querier）和日志导出器（exporter）等信息
 */
public class LogDataSourceManager {
    /**
     * Keys read through System.getProperty; the credential and certificate keys only feed the
     * all-in-one source.
     */
    private final static String MONITOR_ES_CONFIG = "monitor.es.config";
    private final static String ES_USERNAME = "monitor.es.user";
    private final static String ES_PD = "monitor.es.password";

    private final static String ES_SSL_ENABLE = "monitor.es.ssl.enable";
    private final static String ES_CERTIFICATE_PATH = "monitor.es.certificate.path";
    private final static String ES_CERTIFICATE_PD = "monitor.es.certificate.password";

    private final static String MONITOR_LOG_TYPE = "monitor.log.type";
    private final static String MONITOR_CLICKHOUSE_MULTISOURCE_CONFIG = "monitor.clickhouse.muiltsource.config";
    private final static String MONITOR_CLICKHOUSE_CONFIG = "monitor.clickhouse.config";

    /**
     * Keys inside the monitor.clickhouse.config text, which getAllInOneLogDataSource loads as Java
     * properties.
     */
    private final static String IP = "ip";
    private final static String PORT = "port";
    private final static String UNAME = "username";
    private final static String PD = "password";
    private final static String DATABASE = "database";
    private final static String TABLE = "table";


    public enum LogDataSourceType {
        ELASTICSEARCH, CLICKHOUSE;


        /**
         * Matches case-insensitively; any other key, null included, falls back to
         * DEFAULT_LOG_TYPE.
         */
        public static LogDataSourceType getType(String key) {
            if ("clickhouse".equalsIgnoreCase(key)) {
                return CLICKHOUSE;
            }
            if ("elasticsearch".equalsIgnoreCase(key)) {
                return ELASTICSEARCH;
            }

            // The recursion ends only while DEFAULT_LOG_TYPE holds one of the two names matched
            // above.
            return getType(DEFAULT_LOG_TYPE);

        }

    }

    /**
     * Declared before logDataSourceType, so it is already set when that field's initializer calls
     * getType and needs the fallback.
     */
    public static String DEFAULT_LOG_TYPE = "elasticsearch";
    private static LogDataSourceType logDataSourceType = LogDataSourceType.getType(System.getProperty(MONITOR_LOG_TYPE, DEFAULT_LOG_TYPE));

    /**
     * Daily index names are this prefix plus a yyyy-MM-dd day, so a cluster named "prod" gives
     * "prod-log-" followed by the day.
     */
    private static final String INDEX_PRE = Instance.getClusterName() + "-log-";
    private static final String ALL_IN_ONE = "AllInOne";
    public static final String ALL_DATASOURCE_QUERY = "AllDataSourceQuery";


    /**
     * Cache of the parsed multi-source list; null means it must be parsed again on next use.
     */
    private static List<LogDataSourceInfo> logDataSourceInfos = null;

    static {
        initListener();


    }

    /**
     * When monitor.log.type changes, the type switches and the cache is dropped, so the next read
     * parses the JSON property that belongs to the new type.
     */
    private static void initListener() {
        ConfigurationUtil.observeChange(MONITOR_LOG_TYPE, (key, newValue) -> {
            logDataSourceType = LogDataSourceType.getType(String.valueOf(newValue));
            logDataSourceInfos = null;
        });

    }

    /**
     * Without a multi-source property, the number is ignored and the single all-in-one source is
     * returned. An empty number or AllDataSourceQuery (any case) returns the cached list object
     * itself. Any other number must equal an entry's number exactly, case included, or a
     * KDException is thrown.
     */
    public static List<LogDataSourceInfo> getDataSourcesByNumber(String number) {
        List<LogDataSourceInfo> logDataSourceInfos = new ArrayList<>(1);
        if (!isMuiltDataSource()) {
            logDataSourceInfos.add(getAllInOneLogDataSource());
            return logDataSourceInfos;
        }


        if (StringUtils.isEmpty(number) || ALL_DATASOURCE_QUERY.equalsIgnoreCase(number)) {
            return getMuiltDataSources();
        }

        for (LogDataSourceInfo logDataSourceInfo : getMuiltDataSources()) {
            if (!logDataSourceInfo.getNumber().equals(number)) {
                continue;
            }
            logDataSourceInfos.add(logDataSourceInfo);
            return logDataSourceInfos;
        }

        throw new KDException(BosErrorCode.bOS, "unsupported multi log data source number." + number);
    }


    @Deprecated
    public static LogDataSourceInfo getDataSourceByNumber(String number) {
        // Returns the first source of whatever the lookup gives, so an empty number yields the
        // first configured source.
        return getDataSourcesByNumber(number).get(0);
    }


    public static List<LogDataSourceInfo> getMuiltDataSources() {
        if (!isMuiltDataSource()) {
            return new ArrayList<>();
        }
        // The list is parsed once and kept until the type listener or __setLogDataInofs replaces
        // it.
        // Read once into a local, so a listener clearing the cache meanwhile cannot make this null.
        List<LogDataSourceInfo> infos = logDataSourceInfos;
        if (infos == null) {
            // Elasticsearch's property is the default; in ClickHouse mode it is replaced by the
            // ClickHouse multi-source property.
            String value = System.getProperty(MONITOR_ES_CONFIG);
            if (LogDataSourceType.CLICKHOUSE == logDataSourceType) {
                value = System.getProperty(MONITOR_CLICKHOUSE_MULTISOURCE_CONFIG);
            }

            // If parse throws, the cache stays null and the next call tries again.
            infos = parse(value);
            logDataSourceInfos = infos;
        }
        return infos;
    }

    /**
     * Multi-source mode depends on the property of the current type only; a blank or
     * whitespace-only value counts as absent.
     */
    private static boolean isMuiltDataSource() {
        if (logDataSourceType == LogDataSourceType.CLICKHOUSE) {
            return StringUtils.isNotEmpty((System.getProperty(MONITOR_CLICKHOUSE_MULTISOURCE_CONFIG, "")).trim());
        }

        return StringUtils.isNotEmpty(System.getProperty(MONITOR_ES_CONFIG, "").trim());
    }


    /**
     * Reads a JSON array into LogDataSourceInfo objects. In Elasticsearch mode, a missing index
     * becomes INDEX_PRE, and name and number are then required. Any failure, that check included,
     * is rethrown as one KDException whose message names monitor.es.config, in either mode.
     */
    public static List<LogDataSourceInfo> parse(String value) {
        List<LogDataSourceInfo> dataSourceInfoList = null;
        try {
            dataSourceInfoList = JSONUtils.cast(
                    value, true, ArrayList.class, LogDataSourceInfo.class);
            // clickhouse数据源不用index
            if (LogDataSourceType.ELASTICSEARCH == logDataSourceType) {
                for (LogDataSourceInfo logDataSourceInfo : dataSourceInfoList) {
                    if (StringUtils.isEmpty(logDataSourceInfo.getIndex())) {
                        logDataSourceInfo.setIndex(INDEX_PRE);
                    }
                    if (StringUtils.isEmpty(logDataSourceInfo.getName()) || StringUtils.isEmpty(logDataSourceInfo.getNumber())) {
                        throw new KDException(BosErrorCode.bOS, "name/number can not be null!");
                    }
                }
            }


        } catch (Exception e) {
            throw new KDException(BosErrorCode.bOS, "parse monitor.es.config error!", e);
        }

        return dataSourceInfoList;

    }

    /**
     * Builds the single source named and numbered AllInOne. Elasticsearch settings come straight
     * from monitor.es.* properties. In ClickHouse mode, url, user and password are overwritten
     * from the key=value text in monitor.clickhouse.config.
     */
    private static LogDataSourceInfo getAllInOneLogDataSource() {
        LogDataSourceInfo info = new LogDataSourceInfo();
        String url = System.getProperty("monitor.es.url");
        String username = System.getProperty(ES_USERNAME);
        String password = System.getProperty(ES_PD);
        if (logDataSourceType == LogDataSourceType.CLICKHOUSE) {
            String property = System.getProperty(MONITOR_CLICKHOUSE_CONFIG);

            if (StringUtils.isEmpty(property)) {
                throw new KDException(BosErrorCode.bOS, "monitor.clickhouse.config is null!");
            }
            Properties properties = new Properties();
            // The text is parsed as a properties file, so each line is key=value with the keys ip,
            // port, username, password, database and table.
            StringReader stringReader = new StringReader(property);
            try {
                properties.load(stringReader);
            } catch (IOException e) {
                throw new KDException(e, BosErrorCode.bOS, "load monitor.clickhouse.config error!");
            }
            url = properties.getProperty(IP);
            String port = properties.getProperty(PORT);
            username = properties.getProperty(UNAME);
            password = properties.getProperty(PD);

            // Only the ClickHouse credentials go through Encrypters.decode; the Elasticsearch ones
            // are used as read.
            username = getEncrypterStr(username);
            password = getEncrypterStr(password);

            String database = properties.getProperty(DATABASE);
            String table = properties.getProperty(TABLE);
            info.setDatabase(database);
            info.setTable(table);
            // The port key must be present and numeric, or Integer.parseInt throws
            // NumberFormatException.
            info.setPort(Integer.parseInt(port));
        } else {
            // parseBoolean gives false for an unset property, so SSL stays off unless the property
            // says true.
            Boolean isSslEnable = Boolean.parseBoolean(System.getProperty(ES_SSL_ENABLE));
            String path = System.getProperty(ES_CERTIFICATE_PATH);
            String certificatePwd = System.getProperty(ES_CERTIFICATE_PD);

            info.setSslEnable(isSslEnable);
            info.setCertificatePath(path);
            info.setCertificatePP(certificatePwd);

            // monitor.es.index overrides the cluster-based prefix.
            String indexPre = System.getProperty("monitor.es.index", INDEX_PRE);
            info.setIndex(indexPre);
        }
        info.setName(ALL_IN_ONE);
        info.setNumber(ALL_IN_ONE);
        info.setUrl(url);
        info.setUs(username);
        info.setPp(password);
        return info;
    }


    /**
     * A null value passes through without decoding.
     */
    private static String getEncrypterStr(String str) {
        if (str != null) {
            str = Encrypters.decode(str);
        }
        return str;
    }


    /**
     * Returns a new querier on each call, chosen by the type current at that moment.
     */
    public static LogQuerier getLogQuerier() {
        if (LogDataSourceType.CLICKHOUSE == logDataSourceType) {
            return new CKLogQuerier();
        }

        return new ESLogQuerier();
    }

    /**
     * The time list must hold the start at index 0 and the end at index 1, both in the UTC pattern
     * __getIndices parses. ClickHouse builds its query parameters again for each source, while all
     * Elasticsearch exporters share one BoolQueryBuilder.
     */
    public static List<ILogExporter> getLogExporter(LogQueryRequest logQueryRequest, List<LogDataSourceInfo> logDataSourceInfos) throws Exception {
        List<ILogExporter> exporters = new ArrayList<>(logDataSourceInfos.size());
        if (LogDataSourceType.CLICKHOUSE == logDataSourceType) {
            for (int i = 0; i < logDataSourceInfos.size(); i++) {
                LogDataSourceInfo info = logDataSourceInfos.get(i);
                exporters.add(new CKExporter(info.getUrl(),
                        info.getPort(), info.getDatabase(), info.getUs(), info.getPp(),
                        info.getTable(), QueryParamBuilder.build(logQueryRequest).builder(), false));
            }

        } else {
            BoolQueryBuilder boolQueryBuilder = QueryParamBuilder.build(logQueryRequest).getBoolQueryBuilder();
            for (int i = 0; i < logDataSourceInfos.size(); i++) {
                LogDataSourceInfo info = logDataSourceInfos.get(i);
                // One prefix argument gives a one-element array whose string may hold several
                // comma-joined index names.
                String[] indices = LogDataSourceManager.__getIndices(logQueryRequest.getTime().get(0),
                        logQueryRequest.getTime().get(1), info.getIndex());
                exporters.add(new ESExporter(info.getUrl(), indices, info.getUs(), info.getPp(), boolQueryBuilder));
            }
        }
        return exporters;
    }


    /**
     * Clears the cache and forces the type. An unrecognised type changes nothing and returns the
     * querier for the current type.
     */
    public static LogQuerier getLogQuerierForTest(String type) {
        logDataSourceInfos = null;
        if ("ck".equalsIgnoreCase(type) || "clickhouse".equalsIgnoreCase(type)) {
            logDataSourceType = LogDataSourceType.CLICKHOUSE;
            return new CKLogQuerier();
        }

        if ("es".equalsIgnoreCase(type) || "elasticsearch".equalsIgnoreCase(type)) {
            logDataSourceType = LogDataSourceType.ELASTICSEARCH;
            return new ESLogQuerier();
        }

        return getLogQuerier();
    }

    /**
     * Unlike the listener, this leaves the cached list in place.
     */
    @SdkInternal
    public static void __setLogDataType(LogDataSourceType type) {

        logDataSourceType = type;
    }

    /**
     * getMuiltDataSources returns this list only while the multi-source property for the current
     * type is non-blank.
     */
    @SdkInternal
    public static void __setLogDataInofs(List<LogDataSourceInfo> infos) {
        logDataSourceInfos = infos;

    }

    /**
     * For each prefix argument, returns one string of comma-joined daily index names covering the
     * time range, newest days first. A prefix argument may itself hold comma-separated prefixes.
     */
    private static String[] __getIndices(String start, String end, String... indexPrefixs) {

        // Start and end must match this pattern with the literal Z, and are read as UTC.
        SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        sdfUTC.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The most days whose indices are queried for each prefix.
        int max_range = LogQueryUtils.getMaxRange();

        List<String> indices = new ArrayList<>(1);
        for (String indexPrefix : indexPrefixs) {
            // Ordered by the day each name ends in, then by name, so the newest days of every
            // prefix come last.
            Set<String> betweenTime = new TreeSet<>(Comparator.comparing((String name) -> name.substring(name.length() - 10))
                    .thenComparing(Comparator.naturalOrder()));
            String[] indexArr;
            SimpleDateFormat outFormat = new SimpleDateFormat("yyyy-MM-dd");

            try {
                Date startTime = sdfUTC.parse(start);
                Date endTime = sdfUTC.parse(end);


                // The Calendar uses the JVM default zone, so the local day of each time is used.
                // set clears hours, minutes and seconds but keeps the milliseconds.
                Calendar sCalendar = Calendar.getInstance();
                sCalendar.setTime(startTime);
                int year = sCalendar.get(Calendar.YEAR);
                int month = sCalendar.get(Calendar.MONTH);
                int day = sCalendar.get(Calendar.DAY_OF_MONTH);
                sCalendar.set(year, month, day, 0, 0, 0);

                Calendar eCalendar = Calendar.getInstance();
                eCalendar.setTime(endTime);
                year = eCalendar.get(Calendar.YEAR);
                month = eCalendar.get(Calendar.MONTH);
                day = eCalendar.get(Calendar.DAY_OF_MONTH);
                eCalendar.set(year, month, day, 0, 0, 0);
                // With "a-,b-", every day gets an "a-" name and a "b-" name.
                String[] split = indexPrefix.trim().split(",");

                // Stops before the end day, so the end day is added after the loop; if the loop
                // already added it, the set drops the duplicate.
                while (sCalendar.before(eCalendar)) {
                    for (String s : split) {
                        betweenTime.add(s + outFormat.format(sCalendar.getTime()));
                    }

                    sCalendar.add(Calendar.DAY_OF_YEAR, 1);
                }
                // 补上结束日期当天的索引
                for (String pre : split) {
                    betweenTime.add(pre + outFormat.format(eCalendar.getTime()));
                }

                // Caps the names at max_range days for every split prefix. One prefix over three
                // days with max_range 7 keeps all three names.
                int size = Math.min(betweenTime.size(), max_range * split.length);
                indexArr = new String[size];
                //取最近max_range天的索引查询
                for (int i = 0; i < size; i++) {
                    // pollLast gives the newest days first, each day for every prefix. With
                    // "a-,b-" over seven days and max_range 5, the picks are the last five days of
                    // both "a-" and "b-".
                    indexArr[i] = ((TreeSet<String>) betweenTime).pollLast();
                }

            } catch (Exception e) {
                // Any parse failure, such as a null or malformed time, falls back to the prefix as
                // given, unsplit, plus today's date in the default zone.
                indexArr = new String[]{(indexPrefix + outFormat.format(System.currentTimeMillis()))};

            }
            // Joins this prefix's picks with commas, newest days first.
            indices.add(String.join(",", indexArr));
        }


        return indices.toArray(new String[indices.size()]);
    }


}
