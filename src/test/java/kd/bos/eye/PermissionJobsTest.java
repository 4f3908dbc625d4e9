/*
 * Drives the monitor's permission endpoints over HTTP, as the admin or as a freshly created user.
 * It covers adding, listing, editing and deleting roles, the per-page route guards, and password
 * reset and user deletion behind second authentication. It also checks that each change shows up
 * in the operation log. Every test builds names with EyeClient.unique so they cannot collide on
 * the shared server. Op-log checks go through waitForOpLog, which polls until the expected entries
 * appear instead of reading the log once.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Roles, users, second authentication and the operation log.
 */
public class PermissionJobsTest {

    /**
     * Runs once before any test in the class; every request below goes to whatever EyeClient.start
     * brings up.
     */
    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * Linear scan by roleName that returns the first match, or null when none matches; the delete
     * check depends on that null. Calling equals on the argument means entries with no roleName
     * are skipped rather than throwing.
     */
    private static JSONObject roleNamed(JSONArray roles, String name) {
        for (int i = 0; i < roles.size(); i++) {
            if (name.equals(roles.getJSONObject(i).getString("roleName"))) {
                return roles.getJSONObject(i);
            }
        }
        return null;
    }

    @Test
    void rolesAreAddedListedEditedAndDeleted() throws Exception {
        EyeClient admin = EyeClient.admin();
        String name = EyeClient.unique("role-");
        // requestType 0 adds a role, and the reply carries the whole updated roleList.
        // roleResource is a JSON array held as a string inside the JSON body, hence the doubled
        // escaping.
        JSONObject add = admin.post("/monitor/eye/permission/role",
                "{\"requestType\":\"0\",\"roleName\":\"" + name + "\",\"roleResource\":\"[\\\"logQuery\\\"]\"}").json();
        JSONObject role = roleNamed(add.getJSONObject("data").getJSONArray("roleList"), name);
        assertNotNull(role);

        // requestType 1 returns the permission tree, whose first node is appList.
        JSONObject view = admin.post("/monitor/eye/permission/role", "{\"requestType\":\"1\"}").json().getJSONObject("data");
        assertEquals("appList", view.getJSONArray("permissionData").getJSONObject(0).getString("id"));
        // requestType 5 gives the resources checked for a role id; they must be exactly the array
        // sent on add.
        JSONObject checked = admin.post("/monitor/eye/permission/role", "{\"requestType\":\"5\",\"id\":" + role.getLong("id") + "}").json();
        assertEquals("[\"logQuery\"]", checked.getJSONObject("data").getJSONArray("defaultChecked").toJSONString());
        // requestType 4 checks a name for duplication; it is true here because the role was just
        // added.
        assertTrue(admin.post("/monitor/eye/permission/role", "{\"requestType\":\"4\",\"roleName\":\"" + name + "\"}")
                .json().getJSONObject("data").getBooleanValue("isDuplicateRole"));

        String renamed = name + "-b";
        // requestType 2 edits by id, renaming the role and adding threadAnalyse. The role is then
        // looked up under its new name.
        JSONObject edit = admin.post("/monitor/eye/permission/role", "{\"requestType\":\"2\",\"id\":" + role.getLong("id")
                + ",\"roleName\":\"" + renamed + "\",\"roleResource\":\"[\\\"logQuery\\\",\\\"threadAnalyse\\\"]\"}").json();
        assertEquals("[\"logQuery\",\"threadAnalyse\"]", roleNamed(edit.getJSONObject("data").getJSONArray("roleList"), renamed).getString("roleResource"));

        // requestType 3 deletes, sending both the id and the current name; the returned list must
        // no longer hold the role.
        JSONObject delete = admin.post("/monitor/eye/permission/role", "{\"requestType\":\"3\",\"id\":" + role.getLong("id")
                + ",\"roleName\":\"" + renamed + "\"}").json().getJSONObject("data");
        assertTrue(delete.getBooleanValue("isDeleted"));
        assertEquals(null, roleNamed(delete.getJSONArray("roleList"), renamed));

        // The keyword is name + "-b", which the add entry (logged under the bare name) does not
        // contain. So exactly two entries match, newest first: the delete, then the edit.
        JSONArray log = waitForOpLog(admin, renamed, 2);
        assertEquals(2, log.size());
        assertEquals("删除", log.getJSONObject(0).getString("opType"));
        assertEquals("修改", log.getJSONObject(1).getString("opType"));
    }

    @Test
    void aNewUserSetsHisPasswordAndIsHeldToHisRole() throws Exception {
        String name = EyeClient.unique("user-");
        // The user's role is granted two resources; the role is named name + "-role", as the info
        // check asserts.
        EyeClient user = EyeClient.newUser(name, "Pass-" + name, "appList", "appList-systemAttributes");
        // requestType 5 returns the caller's own info. isNewUser comes back as the string "false",
        // and the password is never echoed.
        JSONObject info = user.post("/monitor/eye/permission/user", "{\"requestType\":\"5\"}").json().getJSONObject("data");
        assertEquals("false", info.getString("isNewUser"));
        assertEquals(name + "-role", info.getJSONObject("userInfo").getString("userRole"));
        assertEquals(null, info.getJSONObject("userInfo").getString("userPassword"));

        // A route under the granted page answers code 0, while the op log, which was not granted,
        // answers 401.
        assertEquals(0, user.get("/monitor/goldeye/systemproperties?filter=clusterName").json().getIntValue("code"));
        assertEquals(401, user.get("/monitor/eye/opLog").status);
        // each page's routes, wildcard routes included, are held to the page's permission
        for (String route : new String[]{"/monitor/eye/dbmonitor/processListQuery", "/monitor/eye/dbmonitor/killSQL", "/monitor/eye/config/rpcConfig",
                "/monitor/eye/redis/any", "/monitor/eye/tc/api/v1/trace/t1", "/monitor/goldeye/stickysess/mq", "/monitor/eye/newthreaddump"}) {
            assertEquals(401, user.post(route, "{}").status, route);
        }
        // hasPermission reports the denial as a false data flag, not as an HTTP status.
        assertFalse(user.get("/monitor/eye/hasPermission?apiUri=/monitor/eye/opLog").json().getBooleanValue("data"));
        // User management refuses this user through the message text rather than the status code.
        assertTrue(user.post("/monitor/eye/permission/user", "{\"requestType\":\"0\",\"userName\":\"" + name + "x\"}")
                .json().getString("msg").contains("No permission"));

        EyeClient admin = EyeClient.admin();
        // Deleting a user is refused (isCurrentUserAuth "false") until the admin passes second
        // authentication.
        JSONObject refused = admin.post("/monitor/eye/permission/user", "{\"requestType\":\"3\",\"userName\":\"" + name + "\"}").json();
        assertEquals("false", refused.getJSONObject("data").getString("isCurrentUserAuth"));
        // The password is encrypted with the user name as input. A wrong password gives authType
        // "0" and the right one gives "1".
        JSONObject wrongAuth = admin.post("/monitor/eye/secondAuth", "{\"password\":\"" + EyeClient.encrypt(System.getProperty("monitor.user"), "wrong") + "\"}").json();
        assertEquals("0", wrongAuth.getJSONObject("data").getString("authType"));
        String adminPassword = "{\"password\":\"" + EyeClient.encrypt(System.getProperty("monitor.user"), System.getProperty("monitor.password")) + "\"}";
        assertEquals("1", admin.post("/monitor/eye/secondAuth", adminPassword).json().getJSONObject("data").getString("authType"));
        // requestType 6 resets another user's password; isUsedPassword is false because the new
        // password was never used before.
        JSONObject reset = admin.post("/monitor/eye/permission/user", "{\"requestType\":\"6\",\"userName\":\"" + name
                + "\",\"userPassword\":\"" + EyeClient.encrypt(name, "Reset-" + name) + "\"}").json();
        assertEquals(false, reset.getJSONObject("data").getBooleanValue("isUsedPassword"));
        // Logging in with the reset password proves the reset took effect. Second authentication
        // is then sent again right before the delete.
        EyeClient.login(name, "Reset-" + name);
        admin.post("/monitor/eye/secondAuth", adminPassword);
        JSONObject deleted = admin.post("/monitor/eye/permission/user", "{\"requestType\":\"3\",\"userName\":\"" + name + "\"}").json();
        // After deletion the list no longer holds the user and shows no password for anyone. It
        // must still be non-empty, so the first check cannot pass on an empty list.
        assertTrue(deleted.getJSONObject("data").getJSONArray("userList").stream()
                .noneMatch(u -> name.equals(((JSONObject) u).getString("userName")) || ((JSONObject) u).getString("userPassword") != null));
        assertFalse(deleted.getJSONObject("data").getJSONArray("userList").isEmpty());
        // Login with the deleted account gets the same message as a wrong password.
        assertEquals("User does not exist or password is incorrect",
                new EyeClient().post("/monitor/eye/login", EyeClient.loginBody(name, "Reset-" + name)).json().getString("msg"));
        // Waits for five op-log entries whose text holds the user name followed by the suffix.
        assertEquals(5, waitForOpLog(admin, name + "用户", 5).size());
    }

    @Test
    void addOpIsRecordedInTheOpLog() throws Exception {
        EyeClient admin = EyeClient.admin();
        String object = EyeClient.unique("object-");
        // The description carries HTML, which the log must store escaped; an unknown opType such
        // as NOPE is rejected with code -1.
        assertEquals(0, admin.post("/monitor/eye/addOp", "{\"opType\":\"EXECUTE\",\"opObject\":\"" + object + "\",\"description\":\"<b>done</b>\"}")
                .json().getIntValue("code"));
        JSONObject entry = waitForOpLog(admin, object, 1).getJSONObject(0);
        // The entry is written under the calling admin, and EXECUTE is shown as its localized
        // label.
        assertEquals(System.getProperty("monitor.user"), entry.getString("userName"));
        assertEquals("执行", entry.getString("opType"));
        assertEquals("&lt;b&gt;done&lt;/b&gt;", entry.getString("description"));
        assertEquals(-1, admin.post("/monitor/eye/addOp", "{\"opType\":\"NOPE\",\"opObject\":\"x\"}").json().getIntValue("code"));
    }

    /**
     * The op-log entries whose object or description holds the keyword, newest first, once at
     * least count of them are written.
     */
    public static JSONArray waitForOpLog(EyeClient client, String keyword, int count) throws Exception {
        // Starting empty guarantees at least one query.
        JSONArray list = new JSONArray();
        // Polls up to 50 times, 100 ms apart (about 5 s), and stops early once count entries
        // match. It returns the last list even if short, so the caller's size assertion reports a
        // timeout. pageSize 10 caps the list, so a count above 10 always waits the full time.
        for (int i = 0; i < 50 && list.size() < count; i++) {
            Thread.sleep(100);
            list = client.post("/monitor/eye/opLog", "{\"keyword\":\"" + keyword + "\",\"pageNum\":1,\"pageSize\":10}")
                    .json().getJSONObject("data").getJSONArray("list");
        }
        return list;
    }
}
