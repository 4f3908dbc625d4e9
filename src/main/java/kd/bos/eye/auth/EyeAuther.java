/*
 * Decides whether a monitoring HTTP request may proceed, and keeps the per-session data those
 * checks read. A login builds a session map through newToken or createClientSession and stores it
 * in SessionStore under a random token. Later requests find that token through getToken, from a
 * header or a cookie. The check methods then test that the token exists and compare the session's
 * cached "permission" JSON array against the ids mapped to the request path in
 * permission-mapping.json, or against page and operation ids in permission-type.json. The initial
 * user named by the monitor.user property and the "debug" value of monitor.dev.model bypass most
 * checks, and many paths change when no database is configured.
 */
package kd.bos.eye.auth;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.permission.dao.RoleDao;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.Role;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeAuth;
import kd.bos.eye.api.sso.cosmiceye.CosmiceyeResponse;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.eye.util.PBKDF2Util;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;

public class EyeAuther {

    /**
     * Used both as a request header name and as a cookie name, so each cluster gets its own token
     * name.
     */
    public final static String AUTH_TOKEN = Instance.getClusterName() + "-Auth_Token";

    /**
     * Serves as both the session-map key holding the CSRF value and the request header that must
     * repeat that value.
     */
    public final static String CSRF_TOKEN = "monitor-csrf-token";

    /**
     * Fixed user name stored in sessions made by createClientSession; checkPermission(exchange,
     * page, requestType) sends this user's checks to CosmiceyeAuth.
     */
    public final static String TIANYAN_USER = "cosmiceye";

    private final static String KEY_HEALTHCHECK_URI = "/monitor/service/healthcheckk8s";
    private static final DateTimeFormatter dateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    /**
     * A comma-joined list tested with String.contains in checkNewUser, so it matches by substring
     * rather than by splitting into items.
     */
    private static final String IGNORE_CHECK_URI = "/monitor/eye/permission/user,/monitor/eye/user/info,/monitor/eye/topology";


    private static final Log log = LogFactory.getLog(EyeAuther.class);

    /**
     * Lazily filled cache of permission-mapping.json, shared by every caller after the first
     * successful parse.
     */
    private static JSONObject permissionConfig;

    /**
     * Returns true when no authentication is needed: the cluster name is null, the path is exactly
     * the health-check URI, or checkProxyHeader accepts the proxy header.
     */
    public static boolean checkSkip(HttpExchange exchange) {
        URI requestURI = exchange.getRequestURI();
        if (Instance.getClusterName() == null) {
            return true;
        }

        if (checkURIRequestNoneLogin(requestURI)) {
            return true;
        }
        if (checkProxyHeader(exchange)) {
            return true;
        }
        return false;
    }

    /**
     * A request passes if checkSkip allows it, or if it has a live token and checkPermission
     * grants its own request path. On success the session's expiry is extended, although
     * checkPermission has already done this once.
     */
    public static boolean check(HttpExchange exchange) {
        if (checkSkip(exchange)) {
            return true;
        }
        boolean pass = checkToken(exchange) && checkPermission(exchange, "");
        if (pass) {
            SessionStore.get().expireAfter(getToken(exchange));
        }
        return pass;
    }

    /**
     * check 天眼token || 鉴权
     */
    public static boolean checkCosmiceyeAuth(HttpExchange exchange) throws IOException {
        if (checkSkip(exchange)) {
            return true;
        }

        // The token check runs first, so the permission calls to CosmiceyeAuth happen only for a
        // token SessionStore knows.
        boolean pass = checkCosmiceyeToken(exchange) && checkCosmiceyePermission(exchange);
        if (pass) {
            SessionStore.get().expireAfter(getToken(exchange));
        }
        return pass;
    }

    /**
     * Same as the private checkToken(HttpExchange) but public: false when neither header nor
     * cookie carries a token, otherwise true only if SessionStore holds it.
     */
    public static boolean checkCosmiceyeToken(HttpExchange exchange) {
        String token = getToken(exchange);
        if (token == null) {
            return false;
        }
        return checkToken(token);
    }


    /**
     * Throws IOException in its signature but performs no I/O itself in the shown code; failures
     * from CosmiceyeAuth simply leave success false.
     */
    public static boolean checkCosmiceyePermission(HttpExchange exchange) throws IOException {

        String apiUri = exchange.getRequestURI().getPath();

        if (StringUtils.isEmpty(apiUri)) {
            return false;
        }

        //检测是否是开发模式
        String model = System.getProperty("monitor.dev.model");
        if ("debug".equals(model)) return true;

        // Normalises the path to start at "/monitor" and drops a query and a trailing slash. For
        // example, "/app/monitor/eye/user/" becomes "/monitor/eye/user".
        if (!apiUri.startsWith("/monitor") && apiUri.contains("/monitor")) {
            apiUri = apiUri.substring(apiUri.indexOf("/monitor"));
        }
        if (apiUri.contains("?")) {
            apiUri = apiUri.substring(0, apiUri.indexOf("?"));
        }
        if (apiUri.endsWith("/")) {
            apiUri = apiUri.substring(0, apiUri.length() - 1);
        }

        String permissionPoint = getPermissionPoint(apiUri);
        // A path with no entry in the mapping, exact or wildcard, is allowed without any remote
        // check.
        if (permissionPoint == null) {
            return true;
        }

        // A mapping value like "a,b" is split into points; the first one CosmiceyeAuth answers
        // with errcode 0 grants access, and the loop stops there.
        List<String> permissionPointList = Arrays.asList(permissionPoint.split(","));

        boolean success = false;
        // 多个值当做或处理
        for (String point : permissionPointList) {
            CosmiceyeResponse rs = CosmiceyeAuth.get().checkpermission(getToken(exchange), point);
            if (rs != null && rs.getErrcode() == 0) {
                success = true;
                break;
            }
        }

        return success;
    }

    /**
     * Only the exact health-check path is exempt from login; there is no prefix matching here,
     * unlike checkURIRequest.
     */
    private static boolean checkURIRequestNoneLogin(URI requestURI) {
        String path = requestURI.getPath();
        if (path.equals(KEY_HEALTHCHECK_URI)) {
            return true;
        }

        return false;
    }


    /**
     * Defines the paths exempt from the CSRF check: the exact health-check path, and any path
     * containing the algox segments.
     */
    private static boolean checkURIRequest(URI requestURI) {
        String path = requestURI.getPath();
        if (path.equals(KEY_HEALTHCHECK_URI)) {
            return true;
        }
        if (path.contains("/eye/algox")) {
            return true;
        }
        if (path.contains("/goldeye/algoxfp")) {
            return true;
        }
        return false;
    }

    /**
     * The initial user is checked against the decoded monitor.password property when there is no
     * database or in debug mode. With a database, a stored row for that user takes precedence over
     * the property. Any other user needs a configured database and a stored row.
     */
    public static boolean checkUser(String userName, String password) {
        String initUser = System.getProperty("monitor.user");

        String model = System.getProperty("monitor.dev.model");
        if (userName.equals(initUser)) {
            if (!DBHelper.dbIsConfigured() || "debug".equals(model)) {
                return checkInitUser(password);
            }
            UserDao userDao = new UserDao();
            User user = userDao.getUserByName(userName);
            return user == null ? checkInitUser(password) : checkDBUser(user, password);
        }
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        return user == null ? false : checkDBUser(user, password);
    }

    /**
     * After the exemptions below, the session's stored CSRF value must equal the header of the
     * same name. A missing header makes equals return false.
     */
    public static boolean checkCSRFToken(HttpExchange exchange) {
        URI requestURI = exchange.getRequestURI();
        if (Instance.getClusterName() == null) {
            return true;
        }
        if (checkURIRequest(requestURI)) {
            return true;
        }
        if (checkProxyHeader(exchange)) {
            return true;
        }
        if (isProxy(exchange)) {
            return true;
        }
        if (isMetric(exchange)) {
            return true;
        }
        if (isDownloadFile(exchange)) {
            return true;
        }
        if (isThreadDump(requestURI)) {
            return true;

        }
        if (isZipkinTrace(requestURI)) {
            return true;
        }

        // The session map is assumed present here, because this method itself does not check
        // whether the token is known.
        String token = getToken(exchange);
        Map<String, String> info = SessionStore.get().get(token);
        String csrfToken = info.get(CSRF_TOKEN);
        String csrfTokenInHeader = exchange.getRequestHeaders().getFirst(CSRF_TOKEN);
        return csrfToken.equals(csrfTokenInHeader);
    }

    /**
     * Returns the CSRF value stored by newToken or createClientSession for the given session
     * token.
     */
    public static String getCsrfToken(String token) {
        Map<String, String> info = SessionStore.get().get(token);
        return info.get(CSRF_TOKEN);
    }

    /**
     * monitor.password holds an encoded value, which Encrypters.decode turns into the plain text
     * compared here; when the property is unset, every password fails.
     */
    private static boolean checkInitUser(String password) {
        String mp = System.getProperty("monitor.password");

        if (mp != null) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        return false;
    }

    /**
     * Stored passwords come in two formats: values PBKDF2Util recognises are verified with the
     * user name passed along, and anything else is compared as a SHA-256 digest from
     * MonitorLoginUtils.
     */
    private static boolean checkDBUser(User user, String password) {
        String dbPassword = user.getUserPassword();
        if (PBKDF2Util.isEncryptByPbkdf2(dbPassword)) {
            return PBKDF2Util.authenticate(password, dbPassword, user.getUserName());
        } else {
            String encryptedPassword = MonitorLoginUtils.encryptPSWWihtSHA256(password);
            return dbPassword.equals(encryptedPassword);
        }
    }

    /**
     * True only for the initial user, in three cases: there is no database, there is a database
     * but no row yet, or the given password still equals the configured property password. The
     * no-row case also creates the admin role and admin user, so calling this method writes to the
     * database.
     */
    public static boolean isFirstLoginUser(String userName, String password) {
        String initUser = System.getProperty("monitor.user");
        String mp = System.getProperty("monitor.password");

        if (!userName.equals(initUser)) {
            return false;
        }
        if (!DBHelper.dbIsConfigured()) {
            return true;
        }

        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        // Role setup runs before user setup, so the admin user is created after the role it
        // presumably refers to.
        if (user == null) {
            RoleDao roleDao = new RoleDao();
            roleDao.initAdminRole();
            userDao.initAdminUser();
            return true;
        }
        if (mp != null) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        return false;
    }

    /**
     * Returns the session's cached permission JSON, or "" for an unknown token. On a cache miss
     * the permission is computed and refreshPermission then stores it for later calls.
     */
    public static String getCurrentUserPermission(HttpExchange exchange) {
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        if (userInfo == null) {
            return "";
        }
        boolean isFromCache = userInfo.containsKey("permission");
        String userPermission = isFromCache ? userInfo.get("permission") : getUserPermission(userInfo.get("user"));
        if (!isFromCache) {
            refreshPermission(token);
        }
        return userPermission;
    }

    /**
     * Without a database, every user gets the fixed database-configuration set. Otherwise the
     * value is the role resource of the user's role, or "" if the user or the role is not found.
     */
    public static String getUserPermission(String userName) {
        if (!DBHelper.dbIsConfigured()) {
            return "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
        }
        RoleDao roleDao = new RoleDao();
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        Role role = user == null ? null : roleDao.getRoleByName(user.getUserRole());
        return role == null ? "" : role.getRoleResource();
    }

    /**
     * Without a database, or for an unknown non-admin role, the guest list comes from
     * monitor.guest.default.action, with the built-in list as its default. An "admin" role with no
     * stored row gets RoleDao.getAllPermission().
     */
    public static String getRolePermission(String role) {
        RoleDao roleDao = new RoleDao();

        if (!DBHelper.dbIsConfigured()) {
            return System.getProperty("monitor.guest.default.action", "[\"appList\",\"appList-threadDump\",\"appList-systemAttributes\",\"appList-memoryObject\",\"appList-tempTable\",\"appList-algox\",\"appList-localCacheMonitor\",\"appList-mqConsumerMonitor\",\"appList-top\",\"logQuery\",\"threadAnalyse\",\"realTimeMonitor\",\"baseComponent\",\"baseComponent-redis\",\"baseComponent-mqMonitor\",\"baseComponent-healthCheck\",\"performance\",\"performance-slowQuery\",\"microService\",\"microService-trace\",\"microService-apiMonitor\",\"microService-armor-apiLink\",\"platform\",\"platform-dts\",\"platform-dlock\"]");
        }
        Role roleInfo = roleDao.getRoleByName(role);
        if (roleInfo != null) {
            return roleInfo.getRoleResource();
        } else if (role.equals("admin")) {
            return RoleDao.getAllPermission();
        } else {
            return System.getProperty("monitor.guest.default.action", "[\"appList\",\"appList-threadDump\",\"appList-systemAttributes\",\"appList-memoryObject\",\"appList-tempTable\",\"appList-algox\",\"appList-localCacheMonitor\",\"appList-mqConsumerMonitor\",\"appList-top\",\"logQuery\",\"threadAnalyse\",\"realTimeMonitor\",\"baseComponent\",\"baseComponent-redis\",\"baseComponent-mqMonitor\",\"baseComponent-healthCheck\",\"performance\",\"performance-slowQuery\",\"microService\",\"microService-trace\",\"microService-apiMonitor\",\"microService-armor-apiLink\",\"platform\",\"platform-dts\",\"platform-dlock\"]");
        }
    }

    /**
     * The initial user without a database never expires. Any other case reads the stored user, and
     * a null expire date means the password never expires.
     */
    public static boolean isExpirePassword(String userName) {

        String initUser = System.getProperty("monitor.user");
        //没有配置数据库时，走此处
        if (!DBHelper.dbIsConfigured() && userName.equals(initUser)) {
            return false;
        }
        UserDao userDao = new UserDao();
        User user = userDao.getUserByName(userName);
        if (user.getExpireDate() == null) {
            return false;
        }
        // Expiry uses isBefore against today's date, so a password stays valid through the whole
        // of its expiry day and counts as expired from the next day on.
        LocalDate expireDate = LocalDate.parse(user.getExpireDate(), dateTimeFormatter);
        LocalDate now = LocalDate.now();
        return expireDate.isBefore(now);
    }

    private static boolean checkToken(HttpExchange exchange) {
        String token = getToken(exchange);
        if (token == null) {
            return false;
        }
        return checkToken(token);
    }

    /**
     * Servlet-based exchanges never count as proxied. For other exchanges, the header named by
     * EyeProxyHandler.PROXY_HEADER_KEY must equal PROXY_HEADER_VALUE.
     */
    private static boolean checkProxyHeader(HttpExchange exchange) {
        if (exchange.getClass().toString().endsWith(".ServletExchangeImpl")) {
            return false;
        }

        String value = exchange.getRequestHeaders().getFirst(EyeProxyHandler.PROXY_HEADER_KEY);
        return EyeProxyHandler.PROXY_HEADER_VALUE.equals(value);
    }


    /**
     * Each of the following predicates matches by substring anywhere in the path, so the segment
     * may appear after any context prefix.
     */
    private static boolean isMetric(HttpExchange exchange) {
        return exchange.getRequestURI().getPath().contains("/eye/metric");
    }

    private static boolean isZipkinTrace(URI requestURI) {
        String uri = requestURI.getPath();
        return uri.contains("/eye/tc");
    }

    private static boolean isDownloadFile(HttpExchange exchange) {
        String url = exchange.getRequestURI().getPath();
        return url.contains("/goldeye/flame/graph/download") || url.contains("/goldeye/flame/graph/view") || url.contains("/eye/fileServerManager/server/downloadScript");
    }

    private static boolean isThreadDump(URI requestURI) {
        String uri = requestURI.getPath();
        return uri.contains("/eye/newthreaddumpproxy") || uri.contains("/eye/newthreaddump") || uri.contains("/eye/newremotethreaddump") || uri.contains("/eye/ShowThreadDumpInfo") || uri.contains("/eye/threadmonitor");
    }

    private static boolean isProxy(HttpExchange exchange) {
        String url = exchange.getRequestURI().getPath();
        // The "/eye/proxy" test already covers the proxy0, proxy1 and proxy2 paths because it
        // matches by substring; the extra terms change no result.
        return url.contains("/eye/proxy1") || url.contains("/eye/proxy") || url.contains("/eye/proxy0") || url.contains("/eye/jmxProxy") || url.contains("/eye/proxy2");
    }

    private static boolean checkToken(String token) {
        return SessionStore.get().exists(token);
    }

    /**
     * The header takes precedence over cookies. In the cookie fallback, spaces are removed from
     * every pair, and if the name repeats, the last match wins. For example, "a=1;
     * X-Auth_Token=abc" yields "abc" when the cluster is X. The method returns null when neither
     * source has a token.
     */
    public static String getToken(HttpExchange exchange) {
        String authToken = exchange.getRequestHeaders().getFirst(AUTH_TOKEN);
        if (!StringUtils.isEmpty(authToken)) {
            return authToken;
        }
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (StringUtils.isEmpty(cookies)) {
            return null;
        }
        String[] cookiearry = cookies.split(";");

        for (String cookie : cookiearry) {
            cookie = cookie.replaceAll(" ", "");
            if (cookie.startsWith(AUTH_TOKEN + "=")) {
                authToken = cookie.replace(AUTH_TOKEN + "=", "").replace(";", "");
            }
        }
        return authToken;
    }

    /**
     * Creates a session with fresh 32-character token and CSRF values. Debug mode grants all
     * permissions. Otherwise isFirstLoginUser runs before isExpirePassword, because it may create
     * the admin rows that the expiry check then reads. A first-login or expired session is
     * restricted to the database-configuration set.
     */
    public static String newToken(String user, String password) {
        String token = StringUtils.randomWord(32);
        String csrfToken = StringUtils.randomWord(32);
        String permission;
        String model = System.getProperty("monitor.dev.model");
        Map<String, String> info = new HashMap<>();
        info.put("logintype", "ierp");
        info.put("user", user);
        info.put(CSRF_TOKEN, csrfToken);
        if ("debug".equals(model)) {
            permission = RoleDao.getAllPermission();
            info.put("isFirstLogin", "false");
            info.put("isExpired", "false");
        } else {
            boolean isFirstLogin = isFirstLoginUser(user, password);
            boolean isExpired = isExpirePassword(user);
            info.put("isFirstLogin", isFirstLogin ? "true" : "false");
            info.put("isExpired", isExpired ? "true" : "false");
            if (isFirstLogin || isExpired) {
                permission = "[\"config\",\"config-dbConfig\",\"config-dbConfig-add\",\"config-dbConfig-edit\"]";
            } else {
                permission = getUserPermission(user);
            }
        }

        // Caching the permission in the session lets the later checks skip the database;
        // refreshPermission rewrites it when roles change.
        info.put("permission", permission);

        SessionStore.get().store(token, info);
        return token;
    }

    /**
     * Recomputes the user's permission and stores the whole map again under the same token; an
     * unknown token is ignored.
     */
    public static void refreshPermission(String token) {
        Map<String, String> userInfo = SessionStore.get().get(token);
        if (userInfo == null) return;
        userInfo.put("permission", getUserPermission(userInfo.get("user")));
        SessionStore.get().store(token, userInfo);
    }

    /**
     * Registers a session for an external client under a token the caller supplies, always as
     * TIANYAN_USER. It stores no "permission" entry, so later checks compute one on demand from
     * getUserPermission.
     */
    public static String createClientSession(String token, String client) {
        Map<String, String> info = new HashMap<>();
        info.put("logintype", client);
        String csrfToken = StringUtils.randomWord(32);

        info.put("token", token);
        info.put("user", TIANYAN_USER);
        info.put(CSRF_TOKEN, csrfToken);
        info.put("isFirstLogin", "false");
        info.put("isExpired", "false");

        SessionStore.get().store(token, info);
        return token;
    }

    /**
     * 检查是否是新建用户，请求仍然到达请重定向到首页
     */
    public static boolean checkNewUser(HttpExchange exchange) {
        // The session is assumed to exist, since the user name is read from it without a null
        // check.
        String token = getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);
        String userName = userInfo.get("user");

        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        // Only an ordinary user with a database outside debug mode can count as new. Because
        // initUser.equals is called directly, the monitor.user property must be set.
        if (!initUser.equals(userName) && !"debug".equals(model) && DBHelper.dbIsConfigured()) {
            String uri = exchange.getRequestURI().getPath();
            if (!uri.startsWith("/monitor") && uri.contains("/monitor")) {
                uri = uri.substring(uri.indexOf("/monitor"));
            }
            // For example, "/monitor/eye/user/info" is found inside the joined list, so that
            // request is never redirected.
            if (IGNORE_CHECK_URI.contains(uri)) {
                return false;
            }

            return isNewUser(userName);
        }
        return false;
    }

    /**
     * 检查用户是否是某一类新建用户，需要结合api同时判断
     */
    public static boolean isNewUser(String userName) {
        // A user counts as new when the stored password value ends with the "_NEW" suffix; an
        // unknown user is not new.
        UserDao dao = new UserDao();
        User user = dao.getUserByName(userName);
        if (user != null) {
            return user.getUserPassword().endsWith("_NEW");
        }
        return false;
    }

    /**
     * 检查当前用户是否有 指定页面指定操作类型的权限
     *
     * @param page 页面名称
     * @param requestType 操作类型
     */
    public static boolean checkPermission(HttpExchange exchange, String page, String requestType) throws IOException {
        // Order matters: the token must exist before its session is read. The initial user and
        // debug mode then pass, and without a database everyone else fails.
        String token = getToken(exchange);
        if (!checkToken(token)) {
            return false;
        }

        Map<String, String> userInfo = SessionStore.get().get(token);
        String userName = userInfo.get("user");

        String initUser = System.getProperty("monitor.user");
        String model = System.getProperty("monitor.dev.model");
        // 初始用户或开发模式下直接通过
        if (userName.equals(initUser) || "debug".equals(model)) {
            return true;
        }
        // 未配置了数据库情况下都没有登录权限
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }
        String currentUser = "";
        // A page such as "user:alice" splits into page "user" and the edited user "alice", so
        // users may edit their own record, and a new user may edit any record, without the edit
        // permission.
        if (page.contains(":")) {
            String[] arr = page.split(":");
            page = arr[0];
            currentUser = arr[1];
        }
        if ("user".equals(page) && RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)
                && (userName.equals(currentUser) || isNewUser(userName))) {
            // 要支持用户名修改，需要做特殊处理
            return true;
        }

        // A blank id means the page or operation is not configured, and access is refused.
        String permissionId = getPermissionId(page, requestType);
        if (StringUtils.isBlank(permissionId)) {
            return false;
        }
        // getPermissionId returns the "ignore" string when it names the request type, so this
        // containment test lets ignored operations through with no role check.
        if (permissionId.contains(requestType)) {
            return true;
        }
        // An external-client session with the fixed user asks CosmiceyeAuth about the permission
        // id instead of using a locally cached list.
        if (userInfo.get("logintype").equals(SsoClients.COSMICEYE.getName()) && userName.equals(TIANYAN_USER)) {
            CosmiceyeResponse response = CosmiceyeAuth.get().checkpermission(token, permissionId);
            return response != null && response.getErrcode() == 0;
        }
        boolean isFromCache = userInfo.containsKey("permission");
        String userPermission = isFromCache ? userInfo.get("permission") : getUserPermission(userName);
        if (!isFromCache) {
            refreshPermission(token);
        }
        if (StringUtils.isBlank(userPermission)) {
            return false;
        }
        // The cached permission is a JSON array string, and access requires an exact element match
        // with the permission id.
        JSONArray permissionArray = JSONArray.parseArray(userPermission);
        return permissionArray.contains(permissionId);
    }

    /**
     * @param apiUri 资源URL，通过permission-mapping.json获取权限点对比
     */
    public static boolean checkPermission(HttpExchange exchange, String apiUri) {
        // An empty apiUri means the request's own path is used. A token ending in "$COSMICEYE"
        // takes the remote check path, whose IOException is logged and counts as a denial.
        String token = getToken(exchange);
        if (StringUtils.isEmpty(apiUri)) {
            apiUri = exchange.getRequestURI().getPath();
        }

        boolean contains = false;
        if (token != null && token.endsWith("$COSMICEYE")) {
            try {
                contains = checkCosmiceyeAuth(exchange);
            } catch (IOException e) {
                log.error("checkCosmiceyeAuth error:" + e.getMessage(), e);
            }
        } else {
            // The session map is read without a null check, so this branch expects a token that
            // SessionStore knows.
            Map<String, String> userInfo = SessionStore.get().get(token);
            String userName = userInfo.get("user");
            contains = checkPermission(token, userName, apiUri, PageAuthChecker.getPageSource(exchange));
        }
        if (contains) {
            SessionStore.get().expireAfter(token);
        }
        return contains;
    }


    /**
     * Grants access by mapped permission points. The initial user and debug mode always pass, and
     * everyone else needs a database, a non-empty path and a known session holding permissions. An
     * unmapped path passes; otherwise at least one point must be in the user's list and
     * PageAuthChecker must accept the page source.
     */
    public static boolean checkPermission(String token, String userName, String apiUri, String pageSource) {

        String initUser = System.getProperty("monitor.user");

        //检测是否是开发模式
        String model = System.getProperty("monitor.dev.model");
        // 初始用户或开发模式下直接通过
        if (userName.equals(initUser) || "debug".equals(model)) {
            return true;
        }
        // 未配置了数据库情况下都没有登录权限
        if (!DBHelper.dbIsConfigured()) {
            return false;
        }

        if (StringUtils.isEmpty(apiUri)) {
            return false;
        }
        if (!apiUri.startsWith("/monitor") && apiUri.contains("/monitor")) {
            apiUri = apiUri.substring(apiUri.indexOf("/monitor"));
        }
        if (apiUri.contains("?")) {
            apiUri = apiUri.substring(0, apiUri.indexOf("?"));
        }
        if (apiUri.endsWith("/")) {
            apiUri = apiUri.substring(0, apiUri.length() - 1);
        }
        String userPermission = null;
        // An unknown or empty token leaves userPermission null, and the method then returns false.
        if (StringUtils.isNotEmpty(token) && SessionStore.get().exists(token)) {
            Map<String, String> userInfo = SessionStore.get().get(token);
            boolean isFromCache = userInfo.containsKey("permission");
            userPermission = isFromCache ? userInfo.get("permission") : getUserPermission(userName);
            if (!isFromCache) {
                refreshPermission(token);
            }
        }
        if (StringUtils.isEmpty(userPermission)) {
            return false;
        }
        // Path normalisation above matches the rules in checkCosmiceyePermission, so both lookups
        // use the same mapping keys.
        String permissionPoint = getPermissionPoint(apiUri);
        if (permissionPoint == null) {
            return true;
        }

        List<String> permissionPointList = Arrays.asList(permissionPoint.split(","));

        JSONArray permissionArray = JSONArray.parseArray(userPermission);
        // 符合一个权限点就允许访问
        return permissionPointList.stream().anyMatch(permissionArray::contains)
                && PageAuthChecker.checkPageAuth(apiUri, pageSource, permissionPoint);
    }

    /**
     * Takes the first array element that has the page as a key. It returns the element's "ignore"
     * string when that string contains the request type, and otherwise the value stored under the
     * request type. The result is "" if no element matches, and may be null if the type is absent.
     */
    private static String getPermissionId(String page, String requestType) {
        JSONArray array = getPermissionConfigJSON();
        String permissionId = "";
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.containsKey(page)) {
                JSONObject map = obj.getJSONObject(page);
                //如果该权限点ignore直接配置指定requstType就不再采取获取权限点对应requstType
                String ignoreType = map.getString("ignore");
                if (ignoreType.contains(requestType)) {
                    permissionId = ignoreType;
                } else {
                    permissionId = map.getString(requestType);
                }
                break;
            }
        }
        return permissionId;
    }


    /**
     * 获取所有权限与操作类型
     */
    private static JSONArray getPermissionConfigJSON() {
        // The file is read again on every call, with no caching. A missing resource makes
        // requireNonNull throw, which is logged, and the empty text then parses to null.
        StringBuilder json = new StringBuilder();
        try {
            try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("permission-type.json");
                 InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return JSONArray.parseArray(json.toString());
    }

    /**
     * The permission ids of a route: its own entry in permission-mapping.json, else the entry
     * "&lt;prefix&gt;/*" of the nearest prefix it lies under (the wildcard routes), else null.
     */
    static String getPermissionPoint(String apiUri) {
        JSONObject permissionMap = getPermissionMappingJSON();
        String permissionPoint = permissionMap.getString(apiUri);
        for (String prefix = apiUri; permissionPoint == null && prefix.lastIndexOf('/') > 0; ) {
            prefix = prefix.substring(0, prefix.lastIndexOf('/'));
            permissionPoint = permissionMap.getString(prefix + "/*");
        }
        return permissionPoint;
    }

    /**
     * 获取url与权限点映射表
     */
    private static JSONObject getPermissionMappingJSON() {
        // A parse that yields null leaves the cache empty, so the next call reads the resource
        // again while this call returns an empty mapping.
        if (permissionConfig != null) {
            return permissionConfig;
        }
        StringBuilder json = new StringBuilder();
        try {
            try (InputStream resourceAsStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("permission-mapping.json");
                 InputStreamReader inputStreamReader = new InputStreamReader(Objects.requireNonNull(resourceAsStream));
                 BufferedReader reader = new BufferedReader(inputStreamReader)) {
                String line;
                while ((line = reader.readLine()) != null) {
                    json.append(line);
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        permissionConfig = JSONObject.parseObject(json.toString());
        if (permissionConfig == null) {
            return new JSONObject();
        }
        return permissionConfig;
    }


    /**
     * Counts a failed login and returns true only when the account was already at the limit. With
     * the default limit of 8, calls store 1, 2 and so on up to 7. The call that finds 7 stores 8
     * and sets the monitor.account.lock.time expiry, 1800 by default. The next call finds 8 and
     * reports the account as forbidden.
     */
    public static boolean isForbidden(String userName) {
        // 记录登录失败次数，达到上限后锁定账号
        String key = "monitor-forbidden-account-" + userName;
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            cache.put(key, userName, "1");
        } else {
            int maxErrorTimes = Integer.getInteger("monitor.login.errorTimes", 8);
            int errorTimes = Integer.parseInt(oldNum);
            if (errorTimes >= maxErrorTimes) {
                return true;
            } else if (errorTimes == maxErrorTimes - 1) {
                int effectiveTimes = Integer.getInteger("monitor.account.lock.time", 1800);
                cache.put(key, userName, String.valueOf(maxErrorTimes));
                cache.expireAfter(key, effectiveTimes);
            } else {
                cache.put(key, userName, String.valueOf(errorTimes + 1));
            }
        }
        return false;
    }

    /**
     * True while the stored count is at the limit. A count below the limit is removed, so this
     * check also resets an account's partial failure count.
     */
    public static boolean isLocked(String userName) {
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-forbidden-account-" + userName;
        String oldNum = (String) cache.get(key, userName);
        if (StringUtils.isEmpty(oldNum)) {
            return false;
        } else {
            int maxErrorTimes = Integer.getInteger("monitor.login.errorTimes", 8);
            int errorTimes = Integer.parseInt(oldNum);
            if (errorTimes >= maxErrorTimes) {
                return true;
            } else {
                cache.remove(key);
                return false;
            }
        }
    }

    // 反向代理鉴权
    public boolean proxyPermissionCheck(HttpExchange exchange) {
        return checkPermission(exchange, "");
    }

    /**
     * 设置用户已经完成认证
     */
    public static void setUserAuthStatus(String key) {
        // Stores a one-entry marker under the given key in the session store, to be consumed once
        // by isUserAuth.
        SessionStore.get().store(key, Collections.singletonMap("isAuth", "true"));
    }

    /**
     * 检测用户是否完成认证
     */
    public static boolean isUserAuth(String key) {
        // Works as a one-shot flag: a key that exists is removed at once, so a second call with
        // the same key returns false.
        boolean auth = SessionStore.get().exists(key);
        if (auth) {
            SessionStore.get().remove(key);
        }

        return auth;
    }

    /**
     * 判断用户是否是未初始化的用户
     */
    public static boolean isUninitializedUserLogin(HttpExchange exchange) {
        // A request counts as uninitialised when it has no token, an unknown or empty session, or
        // a first-login flag. The initial user counts as uninitialised only while no database is
        // configured.
        String token = getToken(exchange);
        if (StringUtils.isEmpty(token)) {
            return true;
        }
        Map<String, String> userInfo = SessionStore.get().get(token);
        if (userInfo == null || userInfo.isEmpty()) {
            return true;
        }
        if ("true".equals(userInfo.get("isFirstLogin"))) {
            return true;
        }

        String userName = userInfo.get("user");

        // The empty default keeps equals from failing when monitor.user is unset; a null user name
        // then never matches.
        String initUser = System.getProperty("monitor.user", "");
        if (initUser.equals(userName)) {
            return !DBHelper.dbIsConfigured();
        }
        return false;
    }
}
