/*
 * Reads, and on request updates, the database connection settings of the monitor's storage store
 * through an HTTP POST. The JSON body becomes a DbConfigInfo, and the caller must hold "dbConfig"
 * permission for the request type. For request type 2 the submitted password is decrypted, then
 * updateDbConfigInfo validates the fields, tests a connection, initialises the monitor tables and
 * saves the config. Every request that succeeds then returns the stored settings, with the
 * password masked. The password is sent AES-encrypted only when a system property allows it and
 * the client supplies a key.
 */
package kd.bos.eye.api.config;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.config.manager.DbConfigManager;
import kd.bos.eye.api.config.vo.DbConfigInfo;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.Encrypt;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBConfig;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class DbConfigHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * Cache key under which MonitorLoginUtils decrypts both the submitted password and the
     * client's AES key.
     */
    private static final String CACHE_KEY = "DBConfig";

    /**
     * System property: only when it is "true" can the stored password be returned, AES-encrypted
     * with the client's key, instead of the mask.
     */
    private static final String MONITOR_DB_PWD_SHOW = "monitor.db.pwd.show";

    private static final String DEFAULT_SCHEMA = "public";

    /**
     * Comma- or semicolon-separated wildcard IP patterns; when unset or empty, any IP passes.
     */
    private static final String MONITOR_DB_WHITE_LIST = "monitor.db.whitelist";

    /**
     * Defaults to true; the value "false" makes isValid skip every check.
     */
    private static final String MONITOR_DB_CONFIG_PARAMS_CHECK = "monitor.db.check.enable";
    private static final Log log = LogFactory.getLog(DbConfigHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        try {
            DbConfigInfo dbInfo = ExchangeVueUtils.parseJsonFromPost(exchange, DbConfigInfo.class);
            // The request type becomes the permission action, so type 2 is checked as "2".
            if (!EyeAuther.checkPermission(exchange, "dbConfig", dbInfo.getRequestType() + "")) {
                throw new KDException("No permission!");
            }
            // Only type 2 writes; any other type just reads. A failure while updating skips the
            // read and returns code -1.
            if (dbInfo.getRequestType() == 2) {
                //解密
                dbInfo.setPassword(MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getPassword()));
                updateDbConfigInfo(dbInfo);
            }
            Map<String, Object> returnMap = new HashMap<>(2);
            // Read after any update, so the reply is built from the stored config rather than from
            // the request.
            DBConfig dbConfig = DBHelper.getDbConfig();
            DbConfigInfo dbConfigInfo = null;
            if (dbConfig != null) {
                dbConfigInfo = new DbConfigInfo();
                dbConfigInfo.setDbName(dbConfig.getDbName());
                dbConfigInfo.setDbType(dbConfig.getDbType());
                dbConfigInfo.setIp(dbConfig.getIp());
                dbConfigInfo.setPort(String.valueOf(dbConfig.getPort()));
                dbConfigInfo.setUserName(dbConfig.getUserName());
                String schema = StringUtils.isEmpty(dbConfig.getSchema()) ? DEFAULT_SCHEMA : dbConfig.getSchema();
                dbConfigInfo.setSchema(schema);
                // The mask stays when the property is off, no key was sent, or decrypting or
                // encrypting fails (logged below).
                String dbPassword = "******";
                try {
                    if (Boolean.parseBoolean(System.getProperty(MONITOR_DB_PWD_SHOW, "false"))
                            && StringUtils.isNotEmpty(dbInfo.getEncryptKey())) {
                        String aesEncryptKey = MonitorLoginUtils.getDecryptPassword(CACHE_KEY, dbInfo.getEncryptKey());
                        dbPassword = Encrypt.encryptAes(dbConfig.getPassword(), aesEncryptKey);
                    }
                } catch (Exception e) {
                    log.error("数据库秘钥解密异常，异常信息：", e);
                }
                dbConfigInfo.setPassword(dbPassword);
            }
            returnMap.put("configStatus", System.getProperty("isDBConfigured"));
            // When no config is stored, dbConfigInfo is null and the set holds a single null
            // element.
            returnMap.put("dbConfigInfo", Collections.singleton(dbConfigInfo));
            response.setCode(0);
            response.setData(returnMap);
            // Reached only on success, so a failed update is not logged as an edit.
            addOpLog(exchange, dbInfo.getRequestType());
        } catch (Exception e) {
            response.setCode(-1);
            response.setMsg(LangRes.get("DbConfigHandler_1", "数据库配置异常, 异常信息:{0}", e.getMessage()));
            log.error("数据库配置异常，异常信息：", e);
        }
        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * The port goes through Integer.valueOf, so a non-numeric port throws before any connection is
     * made. The connection is tested and the tables are initialised with the plaintext password.
     * The password is encoded only afterwards, so the saved config holds the encoded form. Any
     * failure in the try block is wrapped in KDException, and nothing is saved.
     */
    private void updateDbConfigInfo(DbConfigInfo dbInfo) throws Exception {
        isValid(dbInfo);
        DBConfig dbConfig = new DBConfig(dbInfo.getDbType(), dbInfo.getIp(), Integer.valueOf(dbInfo.getPort()), dbInfo.getDbName(), dbInfo.getUserName(), dbInfo.getPassword(), dbInfo.getSchema());
        try (Connection connection = DBHelper.getAndTestDBConnection(dbConfig)) {
            TableInit.initMonitorTable(dbConfig);
            //加密 修改了dbConfig
            dbConfig.setPassword(Encrypters.encode(dbConfig.getPassword()));
        } catch (Exception e) {
            throw new KDException(e);
        }
        // A first-time save (no old config) skips the cleanup and only saves.
        DBConfig oldDbConfig = DBHelper.getDbConfig();
        String schema = dbConfig.getSchema();
        // A null schema, new or old, compares as empty. Changes to port, user or password alone do
        // not trigger the cleanup below.
        schema = null == schema ? "" : schema;
        //type|ip|db|schema有变化 更新时需要 删除zk
        if ((oldDbConfig != null) && (oldDbConfig.getDbType().intValue() != dbConfig.getDbType().intValue() ||
                !oldDbConfig.getIp().equals(dbConfig.getIp()) ||
                !oldDbConfig.getDbName().equals(dbConfig.getDbName()) ||
                !schema.equals(null == oldDbConfig.getSchema() ? "" : oldDbConfig.getSchema()))) {
            DbConfigManager.updateLocalpropAndDelZK();
        }
        // Saved whether or not the cleanup ran.
        DbConfigManager.saveConfig(dbConfig);
    }

    /**
     * Only edits (type 2) are recorded; reads are not.
     */
    private void addOpLog(HttpExchange exchange, int requestType) {
        if (requestType == 2) {
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("DbConfigHandler_2", "存储库配置"), LangRes.get("DbConfigHandler_3", "修改存储库配置"));
        }
    }

    /**
     * 校验白名单
     */
    private static boolean checkWhiteList(String ip) {
        // 逗号分隔的白名单列表
        String whiteList = System.getProperty(MONITOR_DB_WHITE_LIST);
        // 如果白名单列表为空，则默认不校验
        if (StringUtils.isEmpty(whiteList)) {
            return true;
        }
        // 拆分为数组
        String[] whiteListArr = whiteList.split(",|;");
        for (String white : whiteListArr) {
            String regex = wildcardToRegex(white);
            Pattern pattern = Pattern.compile(regex);
            if (pattern.matcher(ip).matches()) {
                return true;
            }
        }
        // No entry matched the whole IP.
        return false;
    }

    /**
     * 校验参数
     *
     * @param param 数据库配置信息
     */
    private static void isValid(DbConfigInfo param) {
        String enable = System.getProperty(MONITOR_DB_CONFIG_PARAMS_CHECK, "true");
        if (!Boolean.parseBoolean(enable)) {
            // 不校验
            return;
        }
        if (param == null) {
            throw new KDException("Config cannot be null.");
        }

        String ip = param.getIp();
        String dbName = param.getDbName();
        String userName = param.getUserName();

        //拒绝可用于拼接连接参数的字符
        Pattern pattern = Pattern.compile("[?=&]");
        // Case-insensitive. Only ip, dbName and userName go through these checks; port, schema and
        // password do not.
        Pattern patternSocketFactory = Pattern.compile("(?i)(socketfactory=|socketfactoryarg=)");

        // A match anywhere rejects the value, so dbName "db?ssl=true" fails on "?" and on "=".
        boolean isRisk = StringUtils.isEmpty(ip)
                || StringUtils.isEmpty(dbName)
                || StringUtils.isEmpty(userName)
                || pattern.matcher(ip).find()
                || patternSocketFactory.matcher(ip).find()
                || pattern.matcher(dbName).find()
                || patternSocketFactory.matcher(dbName).find()
                || pattern.matcher(userName).find()
                || patternSocketFactory.matcher(userName).find();
        if (isRisk) {
            throw new KDException(LangRes.get("DbConfigHandler_5", "Parameter validation failed, the parameter is empty or contains invalid characters"));
        }

        // The whitelist runs only after the character checks have passed.
        if (!checkWhiteList(ip)) {
            throw new KDException(String.format("This [%s] is not within the allowed whitelist range.", ip));
        }

    }

    /**
     * 将通配符转换为正则表达式
     *
     * @param wildcard 单个通配符
     * @return 正则表达式
     */
    private static String wildcardToRegex(String wildcard) {
        // 正则表达式，用于将通配符转换为正则表达式
        return "^" + wildcard
                .replace(".", "\\.")
                .replace("*", ".*") + "$";
    }
}
