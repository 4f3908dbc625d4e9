/*
 * Handles a monitor login POST and always answers with one JSON body. The body carries code 0 for
 * success, 1 for a rejected login and -1 for an exception. The username and password are
 * HTML-escaped, then checked in order for emptiness, for the captcha (unless disabled), for
 * credentials and lock state, and for password expiry. Success issues a session token as a cookie
 * plus a CSRF header, clears the DB helper cache under Redis and rewrites a stored password still
 * in an older hash form. Both outcomes are audited through the shared operation logger, and a
 * thread-local login flag is set at entry and released in the finally block.
 */
package kd.bos.eye.api.login;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.db.DB;
import kd.bos.eye.api.oplog.OpLogEntity;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogUtil;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.thread.ThreadTruck;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class LoginApiHandler implements HttpHandler {

    private static final Log logger = LogFactory.getLog(LoginApiHandler.class);

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    /**
     * One shared handler suffices because every field is static and final, so concurrent exchanges
     * share no mutable state.
     */
    public static final LoginApiHandler instance = new LoginApiHandler();

    /**
     * Ampersand is replaced first so the entities produced by later replacements are not escaped
     * again, e.g. "<a&" becomes "&lt;a&amp;". The password is also passed through here, so any of
     * these characters reach decryption in escaped form.
     */
    private String xssClean(String value) {
        if (value != null) {
            value =
                    value.replaceAll("&", "&amp;")
                            .replaceAll("<", "&lt;")
                            .replaceAll(">", "&gt;")
                            .replaceAll("\"", "&quot;")
                            .replaceAll("'", "&ocirc;");
        }
        return value;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            // The finally block closes the ThreadTruck, so this flag does not outlive the request
            // on the handling thread.
            ThreadTruck.put("monitor-requestContext-login", true);
            LangContext.setLangContext(exchange);
            String verifyCodeEnableValue = System.getProperty("monitor.verifyCode.enable", "true");
            String initUser = System.getProperty("monitor.user");
            // Any value other than "true" (case-insensitive) turns captcha checking off, e.g.
            // "yes" or "1" disables it.
            boolean verifyCodeEnable = Boolean.parseBoolean(verifyCodeEnableValue);
            ApiResponse response = new ApiResponse();
            // Stays null on every failed path, and writeJson only adds cookie and CSRF headers
            // when it is non-empty.
            String token = null;
            try{
                LoginRequest request = ExchangeVueUtils.parsePostJson(exchange, LoginRequest.class);
                String user = request.getUsername();
                user = this.xssClean(user);
                String password = request.getPassword();
                password = this.xssClean(password);
                if (StringUtils.isEmpty(user)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(LangRes.get("LoginHandler_0", "Username is empty"));
                } else if (StringUtils.isEmpty(password)) {
                    response.setCode(1);
                    response.setData(null);
                    response.setMsg(LangRes.get("LoginHandler_1", "Password is empty"));
                } else if (verifyCodeEnable && !VerifyCodeHandler.checkVerifyCode(getVerifyCode(exchange), request.getLoginId())) {
                    response.setCode(1);
                    response.setData(this.getErrorTimes(user));
                    response.setMsg(LangRes.get("LoginHandler_4", "Incorrect captcha"));
                } else {
                    String decryptPassword = MonitorLoginUtils.getDecryptPassword(user, password);
                    // A locked account gets the same message as a wrong password, even when the
                    // supplied credentials are correct.
                    if (!EyeAuther.checkUser(user, decryptPassword) || EyeAuther.isLocked(user)) {
                        response.setMsg(LangRes.get("LoginHandler_3", "User does not exist or password is incorrect"));
                        response.setCode(1);
                        int errorTimes = this.getErrorTimes(user);
                        response.setData(errorTimes);
                        boolean forbidden = EyeAuther.isForbidden(user);
                        if (forbidden) {
                            response.setMsg(LangRes.get("LoginHandler_5", "User: {0} has reached {1} login attempts, the account is locked, please try again in {2}", user, errorTimes, this.getLockTimeDescription()));
                        }

                        this.changeTips(forbidden, response, user, errorTimes);
                        // Failed attempts are audited with the failure description, alongside the
                        // count returned in data.
                        OPLOGGER.opLog(addLoginLog(exchange, user, false));
                    } else {
                        final Map data = new HashMap();
                        // The account named by the monitor.user property is exempt from expiry,
                        // while other expired accounts get code 1 and no token.
                        if (!user.equals(initUser) && EyeAuther.isExpirePassword(user)) {
                            response.setMsg(LangRes.get("LoginHandler_6", "User password has expired"));
                            response.setCode(1);
                        } else {
                            token = this.writeSession(user, decryptPassword);
                            // Integer.getInteger yields null when EYE_HTTP_PORT is unset or not
                            // numeric, and that null is placed in the response data as is.
                            Integer webPort = Integer.getInteger("EYE_HTTP_PORT");
                            data.put("clusterName", Instance.getClusterName());
                            data.put("webPort", webPort);
                            data.put("circuitbreaker", System.getProperty("circuitbreaker.type", "armor").toLowerCase());
                            data.put("traceType", System.getProperty("gov.trace.reporter.type", "sword").toLowerCase());
                            response.setMsg("success");
                            response.setCode(0);
                            response.setData(data);
                            // These steps run only after the token exists, so a failure here lands
                            // in the catch with a code of -1 while the token is still sent as a
                            // cookie.
                            cleanMonitorDBCache();
                            editUserPassword(user, decryptPassword);
                            OPLOGGER.opLog(addLoginLog(exchange, user, true));
                        }
                    }
                }
            }
            catch(Exception e){
                logger.error(e);
                response.setCode(-1);
                response.setMsg("login exception, message: " + e.getMessage());
            }
            // Written once on every path, including the exception path.
            this.writeJson(JSONUtils.toString(response), exchange, token);
        } finally {
            ThreadTruck.current().close();
        }
    }

    /**
     * Only the "redis" coordination type clears the cache, while the default "zookeeper" leaves it
     * untouched.
     */
    private void cleanMonitorDBCache() {
        String mestype = System.getProperty("bos.zoowhisper.type", "zookeeper");
        if("redis".equals(mestype)){
            DBHelper.clearCache();
        }
    }

    /**
     * Builds the audit record directly instead of going through the session lookup, since no
     * session exists yet at login time. The id comes from the T_MONITOR_OPLOG sequence.
     */
    private OpLogEntity addLoginLog(HttpExchange exchange, String user, boolean isSuccess){
        OpLogEntity opLogEntity = new OpLogEntity();
        opLogEntity.setId(DB.genLongId("T_MONITOR_OPLOG"));
        opLogEntity.setUserName(user);
        opLogEntity.setOpTime(LocalDateTime.now());
        opLogEntity.setClientIp(OpLogUtil.getRemoteHost(exchange));
        opLogEntity.setOpType(OpType.EXECUTE.getTypeDescription());
        opLogEntity.setOpObject(LangRes.get("LoginApiHandler_0", "登录"));
        if (isSuccess) {
            opLogEntity.setDescription(LangRes.get("LoginApiHandler_1", "登录成功"));
        } else{
            opLogEntity.setDescription(LangRes.get("LoginApiHandler_2", "登录失败"));
        }
        return opLogEntity;
    }

    /**
     * The failure count is stored as a string under "monitor-forbidden-account-<user>", and a
     * missing or empty value counts as 0. A non-numeric value throws and is reported by handle as
     * an exception.
     */
    private int getErrorTimes(String userName) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-forbidden-account-" + userName;
        String oldNum = (String) cache.get(key, userName);
        return StringUtils.isEmpty(oldNum) ? 0 : Integer.parseInt(oldNum);
    }

    /**
     * With the default of 1800 s this gives 30 and "30min", and 120 gives "2min". Because only
     * values above one minute use minutes, 90 and 60 give "90s" and "60s".
     */
    private String getLockTimeDescription() {
        int effectiveTimes = Integer.getInteger("monitor.account.lock.time", 1800);
        int minute = effectiveTimes / 60;
        if (minute > 1) {
            return minute + "min";
        } else {
            return effectiveTimes + "s";
        }
    }

    private void changeTips(boolean forbidden, ApiResponse response, String user, int errorTimes) {
        if (forbidden) {
            response.setMsg(LangRes.get("LoginHandler_5", "User: {0} has reached {1} login attempts, the account is locked, please try again in {2}", user, errorTimes, this.getLockTimeDescription()));
        }
    }

    private String writeSession(String user, String password) {
        return EyeAuther.newToken(user, password);
    }

    /**
     * The content length is the UTF-8 byte count, not the string length, which differs for
     * multi-byte characters such as Chinese messages. Every response uses status 202.
     */
    protected void writeJson(String str, HttpExchange exchange, String token) throws IOException {
        byte[] bytes = str.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/json; charset=UTF-8");
        if (StringUtils.isNotEmpty(token)) {
            exchange.getResponseHeaders().add("Set-Cookie", this.getSafetyToken(token));
            //for csrf,token returned from response.
            exchange.getResponseHeaders().add("monitor-csrf-token", EyeAuther.getCsrfToken(token));
        }

        exchange.sendResponseHeaders(202, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private String getSafetyToken(String token) {
        String safetyToken;
        // HttpOnly is always set, and the secure flag is added only when the system property is
        // true.
        if (Boolean.getBoolean("monitor.add.securehttponly.enable")) {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;secure;HttpOnly";
        } else {
            safetyToken = EyeAuther.AUTH_TOKEN + "=" + token + ";path=/;HttpOnly";
        }
        return safetyToken;
    }

    /**
     * Takes the first cookie segment containing "verifyCode" anywhere and returns the text between
     * the first and second "=". For example, "a=1; verifyCode=XYZ" gives "XYZ". A missing header
     * or cookie yields "ERROR", which is then passed to the captcha check.
     */
    private String getVerifyCode(HttpExchange exchange) {
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if(StringUtils.isNotEmpty(cookies)){
            String[] strings = cookies.split(";");
            for(String item : strings){
                if(item.contains("verifyCode")){
                    String[] split = item.split("=");
                    return split[1];
                }
            }
        }
        return "ERROR";
    }

    /**
     * Does nothing without a configured database or in debug mode.
     */
    private void editUserPassword(String userName, String password) {
        String model = System.getProperty("monitor.dev.model");
        if (!DBHelper.dbIsConfigured() || "debug".equals(model)) {
            return;
        }

        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        //stored password already uses the current PBKDF2 algorithm, nothing to update
        if ( user == null ||
                (PBKDF2Util.isEncryptByPbkdf2(user.getUserPassword()) && PBKDF2Util.isNewAlgorithm(user.getUserPassword()))) {
            return;
        }

        //user is old data need edit
        UserRequest userRequest = new UserRequest();
        userRequest.setId(user.getId());
        userRequest.setUserName(user.getUserName());
        userRequest.setUserPassword(password);
        userRequest.setExpireDate(user.getExpireDate());
        userRequest.setUserDescription(user.getUserDescription());
        userRequest.setUserRole(user.getUserRole());
        userRequest.setUserSource(user.getUserSource());
        userDao.editUserPassword(userRequest);
    }
}
