/*
 * Tests each login rule by creating a user with a unique name, changing that user's row in
 * t_monitor_user or a system property, and then trying to log in. Properties are cleared in
 * finally blocks, so other tests in the same JVM see the defaults again.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDate;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.api.permission.dao.UserDao;
import kd.bos.eye.util.MonitorLoginUtils;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;

/**
 * The rules behind login: the lock after repeated failures, old SHA-256 passwords, expired
 * passwords and the new-user redirect.
 */
class LoginRulesTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * The column name is placed into the SQL text, while the value and the user name are bound as
     * parameters.
     */
    private static void setUserColumn(String user, String column, String value) {
        DBRequest request = new DBRequest();
        request.setUpdateRequest(new DBRequest.UpdateRequest("update t_monitor_user set " + column + " = ? where fusername = ?",
                Arrays.asList(value, user)));
        MetadataFactory.getStatement().executeUpdate(request);
    }

    @Test
    void anAccountIsLockedAfterTooManyFailures() throws Exception {
        String name = EyeClient.unique("lock-");
        EyeClient.newUser(name, "Pass-" + name, "appList");
        // The limit is set after newUser has finished its own logins. It is cleared in finally.
        System.setProperty("monitor.login.errorTimes", "3");
        try {
            EyeClient anonymous = new EyeClient();
            // Three wrong passwords reach the limit of 3, so the fourth attempt is refused even
            // with the right password.
            for (int i = 0; i < 3; i++) {
                anonymous.post("/monitor/eye/login", EyeClient.loginBody(name, "wrong"));
            }
            String locked = anonymous.post("/monitor/eye/login", EyeClient.loginBody(name, "Pass-" + name)).json().getString("msg");
            assertTrue(locked.contains("the account is locked"), locked);
        } finally {
            System.clearProperty("monitor.login.errorTimes");
        }
    }

    @Test
    void anOldSha256PasswordStillLogsInAndIsRehashed() throws Exception {
        String name = EyeClient.unique("legacy-");
        EyeClient.newUser(name, "Pass-" + name, "appList");
        // The stored value is replaced with the plain hex SHA-256 of a different password. That
        // password must then still log in.
        setUserColumn(name, "fpassword", MonitorLoginUtils.encryptPSWWihtSHA256("Old-" + name));
        EyeClient.login(name, "Old-" + name);
        // After that login the stored value has the "PBK10000_SHA256_" form. The second login
        // shows the new value accepts the same password.
        assertTrue(new UserDao().getUserByName(name).getUserPassword().startsWith("PBK10000_SHA256_"));
        EyeClient.login(name, "Old-" + name);
    }

    @Test
    void anExpiredPasswordIsRefused() throws Exception {
        String name = EyeClient.unique("expired-");
        EyeClient.newUser(name, "Pass-" + name, "appList");
        // An ISO date from yesterday, for example "2000-01-01" style, puts the expiry in the past.
        setUserColumn(name, "fexpiredate", LocalDate.now().minusDays(1).toString());
        assertEquals("User password has expired",
                new EyeClient().post("/monitor/eye/login", EyeClient.loginBody(name, "Pass-" + name)).json().getString("msg"));
    }

    @Test
    void aNewUserIsSentHomeUntilHeSetsHisPassword() throws Exception {
        EyeClient admin = EyeClient.admin();
        String name = EyeClient.unique("fresh-");
        // The user is added directly without the password change that newUser makes, so this
        // account still counts as new.
        admin.post("/monitor/eye/permission/user", "{\"requestType\":\"0\",\"userName\":\"" + name + "\",\"userRole\":\"admin\",\"userPassword\":\""
                + EyeClient.encrypt(name, "First-" + name) + "\"}");
        EyeClient fresh = EyeClient.login(name, "First-" + name);
        EyeClient.Reply home = fresh.get("/monitor/eye/env/jvm");
        // A new user's API request is redirected with 301 to the console root.
        assertEquals(301, home.status);
        assertEquals("/monitor/eye/", home.headers.get("location"));
        // requestType "5" reports isNewUser as the string "true".
        assertEquals("true", fresh.post("/monitor/eye/permission/user", "{\"requestType\":\"5\"}").json().getJSONObject("data").getString("isNewUser"));
    }
}
