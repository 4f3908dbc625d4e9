/*
 * Serves the user-management endpoint of the monitor console. Sessions from the COSMICEYE single
 * sign-on get a fixed admin reply, and an unconfigured metadata database yields only
 * isConfiged=false. Otherwise the posted request is parsed, the caller's permission on "user:"
 * plus the target name is checked, and the request type selects a duplicate check, the caller's
 * own profile, or add, edit, delete and password changes followed by a filtered user list.
 * Deletes, edits of other users and most password changes need the second authentication that
 * SecondAuthHandler records under user:token. Password-change attempts are counted in the
 * distributed session cache, and handled requests are written to the operation log.
 */
package kd.bos.eye.api.permission;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.DistributeSessionableCache;
import kd.bos.encrypt.Encrypters;
import kd.bos.eye.api.log.KDException;
import kd.bos.eye.api.oplog.OpLogManager;
import kd.bos.eye.api.oplog.OpLogger;
import kd.bos.eye.api.oplog.OpType;
import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.api.permission.entity.User;
import kd.bos.eye.api.permission.entity.UserRequest;
import kd.bos.eye.api.sso.SsoClients;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.auth.RequestTypeEnum;
import kd.bos.eye.auth.SessionStore;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.ExchangeVueUtils;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

public class UserHandler extends AbstractHttpHandler {

    private static final OpLogger OPLOGGER = OpLogManager.getLogger();

    private static final Log log = LogFactory.getLog(UserHandler.class);

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // The session map supplies user, logintype, isFirstLogin and isExpired for the checks
        // below.
        String token = this.getToken(exchange);
        Map<String, String> userInfo = SessionStore.get().get(token);

        ApiResponse<Object> response = new ApiResponse<>();
        UserDao userDao = new UserDao();
        Map<String, Object> map = new HashMap<>(4);
        // Defaults to "true"; branches that require second authentication overwrite it with
        // "false" when it is missing and then skip their change.
        map.put("isCurrentUserAuth", "true");

        // 如果是cosmiceye sso登录，不走自定义用户的逻辑
        if (userInfo.get("logintype").equals(SsoClients.COSMICEYE.getName())) {
            map.put("isConfiged", "false");
            map.put("isNewUser", "false");
            map.put("isFirstLogin", userInfo.get("isFirstLogin"));
            map.put("isExpirePassword", "false");
            // A placeholder user named admin is returned without any database lookup.
            User user = new User();
            user.setUserName("admin");
            map.put("userInfo", user);
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        // 判断是否配置metadb，未配置则返回未配置标识
        if (!DBHelper.dbIsConfigured()) {
            map.put("isConfiged", "false");
            response.setCode(0);
            response.setData(map);
            writeJson(JSONUtils.toString(response), exchange);
            return;
        }

        try {
            UserRequest userRequest = ExchangeVueUtils.parseJsonFromPost(exchange, UserRequest.class);
            if (userRequest == null) {
                return;
            }
            String requestType = userRequest.getRequestType();
            // 初始用户不可删除，也不对其他用户展示
            String initUser = System.getProperty("monitor.user");
            // check permission
            if (!EyeAuther.checkPermission(exchange, "user:" + userRequest.getUserName(), requestType)) {
                throw new KDException("No permission!");
            }
            // 查看用户名是否重复
            if (RequestTypeEnum.USER_LIST_IS_DUPLICATE.getRequestType().equals(requestType)) {
                map.put("isDuplicateUser", userDao.isDuplicateUser(userRequest));
            }
            // 查看用户信息
            else if (RequestTypeEnum.USER_LIST_INFO.getRequestType().equals(requestType)) {
                // The profile is always the session's own user, whatever name the request carries.
                String userName = userInfo.get("user");
                // 调试模式下，初始用户直接返回
                if (checkDebugModeEdit(userName)) {
                    map.put("isNewUser", "false");
                    map.put("isDebugMode", "true");
                    User user = new User();
                    user.setUserName(userName);
                    map.put("userInfo", user);
                    response.setCode(0);
                    response.setData(map);
                    writeJson(JSONUtils.toString(response), exchange);
                    return;
                }

                User user = userDao.getUserByName(userName);
                // A stored password ending in "_NEW" marks the account as new; the password is
                // then cleared before the user object is returned.
                String isNewUser = user.getUserPassword().endsWith("_NEW") ? "true" : "false";
                map.put("isNewUser", isNewUser);
                user.setUserPassword(null);
                map.put("userInfo", user);
                map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                map.put("isExpirePassword", userInfo.get("isExpired"));
                map.put("isConfiged", "true");
            } else {
                // 添加用户
                if (RequestTypeEnum.USER_LIST_ADD.getRequestType().equals(requestType)) {
                    // check userName length
                    String userName = userRequest.getUserName();
                    // Bounds are inclusive: a 6- or 32-character name passes, while a 5- or
                    // 33-character name ends in an error reply.
                    if (userName.length() < 6 || userName.length() > 32) {
                        throw new KDException("The length of username is limited 6-32!");
                    }
                    if (userDao.isDuplicateUser(userRequest)) {
                        throw new KDException("The username already exists!");
                    }
                    // 解密前端传入的密码
                    userRequest.setUserPassword(MonitorLoginUtils.getDecryptPassword(userRequest.getUserName(), userRequest.getUserPassword()));
                    userDao.addUser(userRequest);
                }
                // 编辑用户，编辑成功立即更新当前用户的权限
                if (RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)) {
                    String userName = userRequest.getUserName();
                    String currentUser = userInfo.get("user");
                    // Editing oneself needs no second authentication; editing someone else without
                    // it only sets isCurrentUserAuth to "false" and changes nothing.
                    if (!currentUser.equals(userName) && !isCurrentUserAuth(currentUser, token)) {
                        map.put("isCurrentUserAuth", "false");
                    }
                    // 只更新用户角色和描述
                    else if (StringUtils.isEmpty(userRequest.getUserPassword())) {
                        userDao.editUser(userRequest);
                        // 修改了当前用户的信息，刷新其权限
                        if (currentUser.equals(userName)) {
                            EyeAuther.refreshPermission(token);
                        }
                    }
                    // 修改密码：旧密码需要正确，新旧密码不能相同
                    else {
                        // 解密新旧密码
                        String password = MonitorLoginUtils.getDecryptPassword(userName,userRequest.getUserPassword());
                        String oldPassword = MonitorLoginUtils.getDecryptPassword(userName,userRequest.getUserOldPassword());
                        // 获取初始密码
                        String mp = System.getProperty("monitor.password");
                        mp = Encrypters.decode(mp);
                        // Both checks compare against the current password: oldPasswordIsTrue for
                        // the old value, isUsedPassword for the new one, so a true isUsedPassword
                        // means the new password equals the current one.
                        boolean oldPasswordIsTrue = checkPassword(userInfo, userName, oldPassword);
                        boolean isUsedPassword = checkPassword(userInfo, userName, password);
                        // Evaluated on every attempt before the condition, so each password-change
                        // request counts toward the limit even when the old password is wrong.
                        boolean isDisableChangePassword = isDisableChangePassword(userName);
                        // The password is written only if it is new, the old one matches and the
                        // attempt limit is not reached; all three flags are returned either way,
                        // so the front end can tell which check failed.
                        if (!isUsedPassword && oldPasswordIsTrue && !isDisableChangePassword) {
                            userRequest.setUserPassword(password);
                            // An expired password gets a new expiry of today plus 180 days in
                            // yyyy-MM-dd form; otherwise the request's expire date is left as it
                            // was sent.
                            if ("true".equals(userInfo.get("isExpired"))) {
                                LocalDate now = LocalDate.now();
                                LocalDate expireDate = now.plusDays(180);
                                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
                                userRequest.setExpireDate(formatter.format(expireDate));
                            }
                            userDao.editUserPassword(userRequest);
                        }
                        map.put("isUsedPassword", isUsedPassword);
                        map.put("oldPasswordIsTrue", oldPasswordIsTrue);
                        map.put("isDisableChangePassword", isDisableChangePassword);
                    }
                }
                // 删除用户
                if (RequestTypeEnum.USER_LIST_DELETE.getRequestType().equals(requestType)) {
                    String currentUser = userInfo.get("user");
                    // Unlike edit, deletion requires second authentication whatever the target is.
                    if (!isCurrentUserAuth(currentUser, token)) {
                        map.put("isCurrentUserAuth", "false");
                    }
                    // 初始用户和当前用户不可删除
                    else if (userRequest.getUserName().equals(initUser) || userRequest.getUserName().equals(currentUser)) {
                        map.put("cantDel", "true");
                        map.put("currentUser", currentUser);
                    }
                    else {
                        userDao.deleteUser(userRequest);
                    }
                }
                // 修改用户密码
                if (RequestTypeEnum.USER_LIST_EDIT_PASSWORD.getRequestType().equals(requestType)) {
                    String currentUser = userInfo.get("user");
                    String isFirstLogin = userInfo.get("isFirstLogin");
                    String userName = userRequest.getUserName();
                    // 首次登录可以跳过二次验证，修改本人密码
                    if (("false".equals(isFirstLogin) || !currentUser.equals(userName)) && !isCurrentUserAuth(currentUser, token)) {
                        map.put("isCurrentUserAuth", "false");
                        // 不通过二次认证无权修改密码
                    } else {
                        // 解密前端传入的密码
                        String password = MonitorLoginUtils.getDecryptPassword(userName, userRequest.getUserPassword());
                        // Only reuse of the current password is checked before the write.
                        boolean isUsedPassword = checkPassword(userInfo, userName, password);
                        if (!isUsedPassword) {
                            userRequest.setUserPassword(password);
                            userDao.editUserPassword(userRequest);
                        }
                        map.put("isUsedPassword", isUsedPassword);
                    }
                }

                // 展示返回界面
                List<User> userList = userDao.getUserList();
                List<String> roleList = userDao.getRoleList();
                // 首次登陆只展示自己
                if ("true".equals(userInfo.get("isFirstLogin"))) {
                    userList = userList.stream()
                            .filter(user -> user.getUserName().equals(userInfo.get("user")))
                            .collect(Collectors.toList());
                }
                // 其他用户不可见系统初始化用户
                if (!initUser.equals(userInfo.get("user"))) {
                    userList = userList.stream()
                            .filter(user -> !user.getUserName().equals(initUser))
                            .collect(Collectors.toList());
                }
                map.put("isFirstLogin", userInfo.get("isFirstLogin"));
                map.put("isExpirePassword", userInfo.get("isExpired"));
                map.put("userList", userList);
                map.put("roleList", roleList);
                map.put("isConfiged", "true");
            }
            // 是否允许忽略用户密码修改页面
            map.put("ignoreUserPd", ignoreUserPd());
            response.setCode(0);
            response.setData(map);
            // 记录操作日志
            addOpLog(exchange, requestType, userRequest);
        } catch (Exception e) {
            log.error("query user error: ", e);
            response.setCode(-1);
            response.setMsg("user exception, message: " + e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * 判断当前用户是否通过二次验证
     *
     * @return boolean
     */
    private boolean isCurrentUserAuth(String userName, String token) {
        String key = userName + ":" + token;
        return EyeAuther.isUserAuth(key);
    }

    /**
     * 判断是否为调试模式下的初始用户
     *
     * @return boolean
     */
    private boolean checkDebugModeEdit(String userName) {
        String initUser = System.getProperty("monitor.user");
        String mode = System.getProperty("monitor.dev.model");
        if (initUser.equals(userName) && "debug".equals(mode)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 修改密码次数达到上限后，24小时内禁止修改密码
     *
     * @return boolean
     */
    private boolean isDisableChangePassword(String userName) {
        // 获取session缓存
        DistributeSessionableCache cache = SessionStore.get().getCache();
        String key = "monitor-change-password-" + userName;
        String oldTimes = (String) cache.get(key, userName);
        // 第一次修改密码
        if (StringUtils.isEmpty(oldTimes)) {
            cache.put(key, userName, "1");
            return false;
        }
        // 已使用过修改密码
        int maxTimes = Integer.getInteger("monitor.login.errorTimes", 8);
        int changeTimes = Integer.parseInt(oldTimes);
        // 超过次数直接返回
        if (changeTimes >= maxTimes) {
            return true;
        }
        int effectiveTimes;
        // 次数刚达到次数,配置有效时间
        if (changeTimes == maxTimes - 1 ) {
            // 24 hours expressed in seconds, 86400.
            effectiveTimes = 24*60*60;
            cache.put(key, userName, String.valueOf(maxTimes));
            cache.expireAfter(key, effectiveTimes);
        }
        // 不足配置次数则每次增加
        else {
            cache.put(key, userName, String.valueOf(changeTimes+1));
        }
        return false;
    }

    /**
     * 校验密码信息是否正确
     * 首次登录的初始用户校验monitor.password配置的初始密码
     * @return boolean
     */
    private boolean checkPassword(Map<String, String> userInfo, String userName, String password) {
        String initUser = System.getProperty("monitor.user");
        String mp = System.getProperty("monitor.password");
        // 允许配置文件中monitor.password配置的初始密码信息
        if ("true".equals(userInfo.get("isFirstLogin")) && userName.equals(initUser)) {
            mp = Encrypters.decode(mp);
            return password.equals(mp);
        }
        // 校验用户名和密码
        return EyeAuther.checkUser(userName, password);
    }

    /**
     * 记录用户配置的操作日志
     */
    private  void addOpLog(HttpExchange exchange, String requestType, UserRequest userRequest) {
        // 添加用户
        if (RequestTypeEnum.USER_LIST_ADD.getRequestType().equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.ADD, LangRes.get("UserHandler_1","用户配置"),
                    LangRes.get("UserHandler_2","新增{0}用户", userRequest.getUserName()));
        }
        if ("1".equals(requestType)){
        }
        // 编辑
        if (RequestTypeEnum.USER_LIST_EDIT.getRequestType().equals(requestType)){
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("UserHandler_1","用户配置"),
                    LangRes.get("UserHandler_4","修改{0}用户配置: 角色={1} 描述={2} 密码到期时间={3}",
                            userRequest.getUserName(), userRequest.getUserRole(), userRequest.getUserDescription(), userRequest.getExpireDate()));
        }
        // 删除
        if (RequestTypeEnum.USER_LIST_DELETE.getRequestType().equals(requestType)) {
            OPLOGGER.opLog(exchange, OpType.DELETE, LangRes.get("UserHandler_1","用户配置"),
                    LangRes.get("UserHandler_5","删除{0}用户", userRequest.getUserName()));
        }
        // 修改用户密码
        if (RequestTypeEnum.USER_LIST_EDIT_PASSWORD.getRequestType().equals(requestType)){
            OPLOGGER.opLog(exchange, OpType.EDIT, LangRes.get("UserHandler_1","用户配置"),
                    LangRes.get("UserHandler_6","修改{0}用户密码", userRequest.getUserName()));
        }
    }

    /**
     * 是否允许忽略用户密码修改页面
     */
    private boolean ignoreUserPd() {
        return Boolean.parseBoolean(System.getProperty("monitor.login.ignoreUserPd.enable", "false"));
    }
}
