/*
 * Runs each login endpoint against the started program over HTTP, both anonymously and as the
 * configured admin. Success is checked through the JSON "code" and "msg" fields, the HTTP status,
 * and the cookie and CSRF headers. The captcha test reads the expected code straight from the
 * session cache. It turns the check on with a system property only around its own requests,
 * because the program reads that property in this same JVM.
 */
package kd.bos.eye;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.eye.auth.SessionStore;

/**
 * The login jobs: public key, captcha, login, hasToken, loginout, user/info, hasPermission.
 */
class LoginJobsTest {

    @BeforeAll
    static void start() throws Exception {
        EyeClient.start();
    }

    @Test
    void publicKeyIsGivenPerKeyName() throws Exception {
        EyeClient anonymous = new EyeClient();
        // Asking twice for the same key name returns the same key while the cache entry lives. A
        // different name gets a different key, and a request with no keyName gets code 1.
        String key = anonymous.get("/monitor/eye/getPublicKey?keyName=alice").json().getString("data");
        assertEquals(key, anonymous.get("/monitor/eye/getPublicKey?keyName=alice").json().getString("data"));
        assertFalse(key.equals(anonymous.get("/monitor/eye/getPublicKey?keyName=bob").json().getString("data")));
        assertEquals(1, anonymous.get("/monitor/eye/getPublicKey").json().getIntValue("code"));
    }

    @Test
    void loginChecksTheCredentials() throws Exception {
        String user = System.getProperty("monitor.user");
        EyeClient anonymous = new EyeClient();
        EyeClient.Reply good = anonymous.post("/monitor/eye/login", EyeClient.loginBody(user, System.getProperty("monitor.password")));
        // A successful login answers with HTTP 202 and names the cluster. The cookie name starts
        // with that cluster name.
        assertEquals(202, good.status);
        assertEquals(0, good.json().getIntValue("code"));
        assertEquals("eye-local", good.json().getJSONObject("data").getString("clusterName"));
        assertTrue(good.headers.get("set-cookie").startsWith("eye-local-Auth_Token="));
        assertNotNull(good.headers.get("monitor-csrf-token"));

        JSONObject wrong = anonymous.post("/monitor/eye/login", EyeClient.loginBody(user, "not-the-password")).json();
        assertEquals(1, wrong.getIntValue("code"));
        // A wrong password gets the same message as an unknown user.
        assertEquals("User does not exist or password is incorrect", wrong.getString("msg"));

        // An empty username is reported before the password is checked. A body with no password
        // field is reported as an empty password.
        assertEquals("Username is empty", anonymous.post("/monitor/eye/login", "{\"username\":\"\",\"password\":\"x\"}").json().getString("msg"));
        assertEquals("Password is empty", anonymous.post("/monitor/eye/login", "{\"username\":\"" + user + "\"}").json().getString("msg"));
    }

    @Test
    void loginNeedsTheCaptchaDrawnForItsLoginId() throws Exception {
        EyeClient anonymous = new EyeClient();
        EyeClient.Reply image = anonymous.get("/monitor/eye/verifyCode?loginId=test-login");
        assertEquals("image/png", image.headers.get("content-type"));
        // Drawing the image stores the code in the session cache under "monitor-verify-code-" plus
        // the loginId, in the "code" field.
        String code = (String) SessionStore.get().getCache().get("monitor-verify-code-test-login", "code");
        String body = EyeClient.loginBody(System.getProperty("monitor.user"), System.getProperty("monitor.password"));
        // The program runs in this JVM, so setting the property here turns the captcha check on
        // for the requests that follow.
        System.setProperty("monitor.verifyCode.enable", "true");
        try {
            JSONObject wrongCode = anonymous.send("POST", "/monitor/eye/login", body,
                    Collections.singletonMap("Cookie", "verifyCode=" + code + "X")).json();
            assertEquals("Incorrect captcha", wrongCode.getString("msg"));

            // A new image is drawn and the code is read again before the login that should
            // succeed.
            anonymous.get("/monitor/eye/verifyCode?loginId=test-login");
            code = (String) SessionStore.get().getCache().get("monitor-verify-code-test-login", "code");
            EyeClient.Reply good = anonymous.send("POST", "/monitor/eye/login", body, Collections.singletonMap("Cookie", "verifyCode=" + code));
            assertEquals(0, good.json().getIntValue("code"));
            EyeClient.Reply reused = anonymous.send("POST", "/monitor/eye/login", body, Collections.singletonMap("Cookie", "verifyCode=" + code));
            // Sending the same code again after a successful login is refused, so a code serves
            // one login only.
            assertEquals("Incorrect captcha", reused.json().getString("msg"));
        } finally {
            // The property goes back to false, the value EyeClient.start set, so later logins in
            // this JVM need no captcha.
            System.setProperty("monitor.verifyCode.enable", "false");
        }
    }

    @Test
    void sessionIsCheckedUntilLogout() throws Exception {
        EyeClient admin = EyeClient.admin();
        EyeClient.Reply hasToken = admin.get("/monitor/eye/hasToken");
        assertTrue(hasToken.json().getBooleanValue("data"));
        // hasToken returns the CSRF token that was issued at login.
        assertEquals(admin.csrf, hasToken.headers.get("monitor-csrf-token"));

        JSONObject info = admin.get("/monitor/eye/user/info").json().getJSONObject("data");
        assertEquals(System.getProperty("monitor.user"), info.getString("user"));
        assertEquals("ierp", info.getString("logintype"));
        assertTrue(admin.get("/monitor/eye/hasPermission?apiUri=/monitor/eye/opLog").json().getBooleanValue("data"));

        String csrf = admin.csrf;
        // A valid cookie with a wrong CSRF header gets 403. The real token is put back afterwards.
        admin.csrf = "forged";
        assertEquals(403, admin.get("/monitor/eye/user/info").status);
        admin.csrf = csrf;

        admin.get("/monitor/eye/loginout");
        // After logout the same cookie counts as no session, so a protected call gets 401, not
        // 403.
        assertFalse(admin.get("/monitor/eye/hasToken").json().getBooleanValue("data"));
        assertEquals(401, admin.get("/monitor/eye/user/info").status);
        assertFalse(new EyeClient().get("/monitor/eye/hasToken").json().getBooleanValue("data"));
    }
}
