/*
 * Supplies ClickHouse connection settings and a date parser for the dashboard metrics queries.
 * isFromCK decides the storage backend from a system property. getCKDbconfig builds one shared
 * DBConfig on first use from a properties-format system property, decoding the credentials, and
 * then returns that same object on every later call. stringToDate parses UTC timestamps with a
 * per-thread formatter.
 */
package kd.bos.eye.api.dashboard.metrics;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.TimeZone;

import kd.bos.db.DBType;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.storage.impl.clickhouse.ClickhouseRepository;
import kd.bos.util.StringUtils;

public class ClickhouseQueryHelper {

    /**
     * SimpleDateFormat keeps mutable parse state, so each thread gets its own instance; the quoted
     * 'Z' is matched as a literal letter, so the pattern itself carries no zone information.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormat = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));


    private static final String IP = "ip";
    private static final String PORT = "port";
    private static final String UNAME = "username";
    private static final String PD = "password";
    /**
     * 数据库名称
     */
    private static final String DATABASE = "database";

    private static final String SCHEMA = "schema";
    /**
     * 配置文件 {@link DBConfig }
     */
    private static volatile DBConfig dbConfig = null;

    /**
     * True only when the property is exactly "clickhouse"; if it is unset it defaults to
     * "elasticsearch", which gives false.
     */
    public static boolean isFromCK() {
        return "clickhouse".equals(System.getProperty("apm.gov.invoke.report.storage.type", "elasticsearch"));
    }

    /**
     * Double-checked locking on the volatile field, so the config is built at most once; a change
     * to the property after the first successful call is never picked up.
     */
    public static DBConfig getCKDbconfig() {
        if (dbConfig == null) {
            synchronized (ClickhouseRepository.class) {
                if (dbConfig == null) {
                    String value = System.getProperty("apm.gov.clickhouse.config");
                    // A missing or empty property throws on every call, because dbConfig stays
                    // null until a build succeeds.
                    if (StringUtils.isEmpty(value)){
                        throw new KDException(BosErrorCode.bOS, "apm.gov.clickhouse.config is null!");
                    }
                    Properties tbConfig = new Properties();
                    StringReader reader = new StringReader(value);
                    try {
                        tbConfig.load(reader);
                    } catch (IOException e) {
                        throw new KDException(e,BosErrorCode.bOS, "load apm.gov.clickhouse.config error!");
                    }
                    String url = tbConfig.getProperty(IP);
                    String port = tbConfig.getProperty(PORT);
                    String username = tbConfig.getProperty(UNAME);
                    String password = tbConfig.getProperty(PD);
                    // Credentials are stored encoded and decoded through Encrypters; an absent key
                    // stays null and is passed to DBConfig as null.
                    username = getEncrypterStr(username);
                    password = getEncrypterStr(password);
                    String database = tbConfig.getProperty(DATABASE);
                    String schema = tbConfig.getProperty(SCHEMA);
                    // Integer.parseInt throws NumberFormatException if the port is missing or not
                    // numeric, and dbConfig then stays null.
                    dbConfig = new DBConfig(DBType.ClickHouse.getValue(),url,Integer.parseInt(port),database,username,password,schema);
                }
            }
        }
        return dbConfig;
    }


    private static String getEncrypterStr(String str){
        if (null != str) {
            str = Encrypters.decode(str);
        }
        return str;
    }

    public static Date stringToDate(String time) {
        if (StringUtils.isEmpty(time)) {
            throw new RuntimeException("Dashboard query metrics: date is empty!");
        }
        try {
            // Because 'Z' is only a literal, the zone must be set to GMT+0 here; otherwise a value
            // ending in "T08:00:00.000Z" would be read as 08:00 in the JVM default zone instead of
            // 08:00 UTC.
            dateFormat.get().setTimeZone(TimeZone.getTimeZone("GMT+0"));
            return dateFormat.get().parse(time);
        } catch (ParseException e) {
            throw new RuntimeException("Dashboard query metrics: parser date error,", e);
        }
    }
}
