/*
 * Exercises the sign-in routes that accept tokens from SignInServer.issue: cosmiceyeauth,
 * sso/login and thirdauth. Each turns a valid token into a session cookie whose permissions follow
 * what the token carried, and each rejects missing or mismatched tokens. The session helper
 * rebuilds a client from the sign-in reply's cookie and CSRF header so later calls run as that
 * session. The PMM login test edits t_monitor_custom_config directly and always removes its row.
 * The middleware test sets and clears one system property.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.launcher.SignInServer;

/**
 * Sign-in through the cosmiceye server and a third party (both the SignInServer stand-in), the
 * PMM login and the middleware list.
 */
class SsoJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    /**
     * A client holding the session that the sign-in reply set.
     */
    private static EyeClient session(EyeClient.Reply reply) {
        // Takes the cookie value between the first '=' and the first ';'; for
        // "eye-local-Auth_Token=abc$COSMICEYE; Path=/" that is "abc$COSMICEYE". A reply without a
        // set-cookie header, or a header without ';', makes this throw and fails the test.
        EyeClient client = new EyeClient();
        String cookie = reply.headers.get("set-cookie");
        client.token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        // May be null when the reply carries no CSRF header; the sso test then fetches one from
        // hasToken.
        client.csrf = reply.headers.get("monitor-csrf-token");
        return client;
    }

    @Test
    void cosmiceyeTokenOpensASessionCheckedByTheServer() throws Exception {
        // The token carries permission-opLog, so its session may read the op log.
        String token = SignInServer.issue("tianyan", null, "permission-opLog");
        EyeClient.Reply reply = new EyeClient().post("/monitor/eye/cosmiceyeauth", "{\"token\":\"" + token + "\"}");
        assertEquals(202, reply.status);
        assertEquals("eye-local", reply.json().getJSONObject("data").getString("clusterName"));
        EyeClient holder = session(reply);
        // The session token is the issued token with a $COSMICEYE suffix.
        assertEquals(token + "$COSMICEYE", holder.token);
        assertTrue(holder.get("/monitor/eye/hasPermission?apiUri=/monitor/eye/opLog").json().getBooleanValue("data"));
        assertEquals(202, holder.get("/monitor/eye/opLog").status);

        // the cookie token is kept when the parameter token begins it
        EyeClient.Reply again = holder.post("/monitor/eye/cosmiceyeauth", "{\"token\":\"" + token + "\"}");
        assertTrue(again.headers.get("set-cookie").startsWith("eye-local-Auth_Token=" + token + "$COSMICEYE;"));

        // A token without the permission still opens a session, but the op log answers 401.
        EyeClient without = session(new EyeClient().post("/monitor/eye/cosmiceyeauth", "{\"token\":\"" + SignInServer.issue("tianyan", null) + "\"}"));
        assertEquals(401, without.get("/monitor/eye/opLog").status);

        // A missing token and an unknown token both give 401, with different messages.
        EyeClient.Reply none = new EyeClient().post("/monitor/eye/cosmiceyeauth", "{}");
        assertEquals(401, none.status);
        assertEquals("Parameter Error", none.json().getString("message"));
        EyeClient.Reply bad = new EyeClient().post("/monitor/eye/cosmiceyeauth", "{\"token\":\"unknown\"}");
        assertEquals(401, bad.status);
        assertEquals("Token Verification Failed", bad.json().getString("message"));
    }

    @Test
    void ssoLoginVerifiesTheClientTokenAndGoesHome() throws Exception {
        String token = SignInServer.issue("tianyan", null);
        // A valid cosmiceye token redirects with 301 to the eye home page and sets the session
        // cookie.
        EyeClient.Reply reply = new EyeClient().get("/monitor/eye/sso/login?client=cosmiceye&token=" + token);
        assertEquals(301, reply.status);
        assertEquals("/monitor/eye/", reply.headers.get("location"));
        EyeClient holder = session(reply);
        // The redirect carries no CSRF token, so it is read from hasToken before further calls.
        holder.csrf = holder.get("/monitor/eye/hasToken").headers.get("monitor-csrf-token");
        assertEquals("cosmiceye", holder.get("/monitor/eye/user/info").json().getJSONObject("data").getString("logintype"));

        // Any client other than cosmiceye is refused even with a valid token, as is an unknown
        // token.
        assertEquals(401, new EyeClient().get("/monitor/eye/sso/login?client=other&token=" + token).status);
        assertEquals(401, new EyeClient().get("/monitor/eye/sso/login?client=cosmiceye&token=unknown").status);
    }

    @Test
    void thirdPartyTokenGivesASessionWithTheRolesPermissions() throws Exception {
        // The admin role in the token grants the op log to the session.
        String token = SignInServer.issue("alice", "admin");
        EyeClient.Reply reply = new EyeClient().post("/monitor/eye/thirdauth",
                "{\"token\":\"" + token + "\",\"user\":\"alice\",\"role\":\"admin\"}");
        assertEquals(202, reply.status);
        assertEquals(0, reply.json().getIntValue("code"));
        assertEquals(202, session(reply).get("/monitor/eye/opLog").status);

        // An unknown role still yields a session, but one without op-log access.
        String guestToken = SignInServer.issue("bob", "no-such-role");
        EyeClient guest = session(new EyeClient().post("/monitor/eye/thirdauth",
                "{\"token\":\"" + guestToken + "\",\"user\":\"bob\",\"role\":\"no-such-role\"}"));
        assertEquals(401, guest.get("/monitor/eye/opLog").status);

        // Claiming a role other than the one the token was issued for fails verification.
        EyeClient.Reply claimed = new EyeClient().post("/monitor/eye/thirdauth",
                "{\"token\":\"" + guestToken + "\",\"user\":\"bob\",\"role\":\"admin\"}");
        assertEquals("Token Verification Failed", claimed.json().getString("message"));
        // Leaving out user and role is a parameter error, even with a valid token.
        EyeClient.Reply missing = new EyeClient().post("/monitor/eye/thirdauth", "{\"token\":\"" + token + "\"}");
        assertEquals(401, missing.status);
        assertEquals("Parameter Error", missing.json().getString("message"));
    }

    @Test
    void pmmLoginIsUnableWithoutAUrlAndRefusesPrivateHosts() throws Exception {
        EyeClient admin = EyeClient.admin();
        // Deleting first makes the unset state known regardless of earlier runs; with no url the
        // status is unable.
        execute("delete from t_monitor_custom_config where fkey = ?", "monitor.pmm.url");
        assertEquals("unable", admin.get("/monitor/eye/pmmLogin").json().getJSONObject("data").getString("status"));
        // A loopback url is rejected as illegal, and the finally removes the row so later tests
        // again see no url.
        execute("insert into t_monitor_custom_config (fid, fkey, fvalue) values (?, ?, ?)",
                DB.genLongId("t_monitor_custom_config"), "monitor.pmm.url", "http://127.0.0.1:1/");
        try {
            JSONObject refused = admin.get("/monitor/eye/pmmLogin").json();
            assertEquals(-1, refused.getIntValue("code"));
            assertEquals("PMM url verify failed. The url is illegal", refused.getString("msg"));
        } finally {
            execute("delete from t_monitor_custom_config where fkey = ?", "monitor.pmm.url");
        }
    }

    /**
     * Binds values in order to the ? placeholders and runs the update through MetadataFactory's
     * statement.
     */
    private static void execute(String sql, Object... values) {
        DBRequest request = new DBRequest();
        request.setUpdateRequest(new DBRequest.UpdateRequest(sql, Arrays.asList(values)));
        MetadataFactory.getStatement().executeUpdate(request);
    }

    @Test
    void middlewareListGivesTheConfiguredAddresses() throws Exception {
        // Adding this property makes an xcache entry appear; it is cleared in finally so other
        // tests see the default list.
        System.setProperty("xcache.client.serversForCache.test", "xcache-test:7000");
        try {
            JSONArray list = EyeClient.admin().get("/monitor/eye/listMiddleware").json().getJSONArray("data");
            assertTrue(list.contains(item("redis", System.getProperty("redis.serversForCache"))));
            assertTrue(list.contains(item("xcache", "xcache-test:7000")));
            // The zookeeper entry is configUrl up to its first '/'.
            assertTrue(list.contains(item("zookeeper", System.getProperty("configUrl").split("/")[0])));
            assertTrue(list.contains(item("kafka", "127.0.0.1:" + System.getProperty("kafka.port"))));
            assertTrue(list.contains(item("elasticsearch", System.getProperty("monitor.es.url"))));
        } finally {
            System.clearProperty("xcache.client.serversForCache.test");
        }
    }

    private static JSONObject item(String type, String url) {
        // The ordered flag keeps type before url; contains relies on map equality, which ignores
        // key order.
        JSONObject item = new JSONObject(true);
        item.put("type", type);
        item.put("url", url);
        return item;
    }
}
