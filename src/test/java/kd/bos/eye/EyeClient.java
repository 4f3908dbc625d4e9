/*
 * Lets the tests drive the running program as a browser would. The static helpers build logged-in
 * clients: login posts an encrypted body, then copies the auth token from Set-Cookie and the CSRF
 * token from the reply header into a new instance. Every get or post on that instance goes through
 * send, which attaches both values. A client whose token is null sends neither, so it acts as an
 * anonymous visitor. newUser and encrypt chain these steps through the admin account and the
 * public-key endpoint.
 */
package kd.bos.eye;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import kd.bos.launcher.HostLauncher;

/**
 * Test helper: starts the program once per JVM through the host launcher and talks to it over
 * HTTP as the browser does (RSA-encrypted password, auth cookie, CSRF header).
 */
public class EyeClient {
    /**
     * This is the value part of the auth cookie. null makes send leave out both the cookie and the
     * CSRF header.
     */
    public String token;
    /**
     * Sent back as the monitor-csrf-token header whenever token is set.
     */
    public String csrf;

    /**
     * Header names are stored lowercase, and only the first value of each header is kept.
     */
    public static class Reply {
        public int status;
        public String body;
        public Map<String, String> headers = new HashMap<>();

        public JSONObject json() {
            return JSON.parseObject(body);
        }
    }

    public static void start() throws Exception {
        // The captcha check is turned off before start-up, so login bodies sent without a
        // verifyCode cookie are accepted.
        System.setProperty("monitor.verifyCode.enable", "false");
        HostLauncher.start();
    }

    /**
     * A name no earlier run used.
     */
    public static String unique(String prefix) {
        // Adds base-36 epoch milliseconds plus nanoTime modulo 1000 in base 36. For example, a
        // remainder of 999 adds "rr".
        return prefix + Long.toString(System.currentTimeMillis(), 36) + Long.toString(System.nanoTime() % 1000, 36);
    }

    public static String base() {
        return "http://127.0.0.1:" + System.getProperty("EYE_HTTP_PORT");
    }

    /**
     * The configured initial user, logged in.
     */
    public static EyeClient admin() throws Exception {
        // The account name and password come from the monitor.user and monitor.password system
        // properties.
        return login(System.getProperty("monitor.user"), System.getProperty("monitor.password"));
    }

    /**
     * A new user of a new role granting the given permission ids, who has set his own password
     * and logged in again, as a user does on first login.
     */
    public static EyeClient newUser(String name, String password, String... permissions) throws Exception {
        // Both the role and the user are created through the admin's own session.
        EyeClient admin = admin();
        JSONObject role = new JSONObject();
        role.put("requestType", "0");
        role.put("roleName", name + "-role");
        // The permission ids are sent as a JSON array string, for example ["appList"].
        role.put("roleResource", JSON.toJSONString(permissions));
        admin.post("/monitor/eye/permission/role", role.toJSONString());
        JSONObject user = new JSONObject();
        user.put("requestType", "0");
        user.put("userName", name);
        // The password is encrypted under the key named after the user, the same key name that
        // loginBody uses.
        user.put("userPassword", encrypt(name, "First-" + password));
        user.put("userRole", name + "-role");
        Reply added = admin.post("/monitor/eye/permission/user", user.toJSONString());
        if (added.json().getIntValue("code") != 0) {
            throw new IllegalStateException("adding user failed: " + added.body);
        }
        // The first login uses the initial password. Its session then changes the password with
        // requestType "2", reusing the same user object with the old and new passwords added.
        EyeClient first = login(name, "First-" + password);
        user.put("requestType", "2");
        user.put("userOldPassword", encrypt(name, "First-" + password));
        user.put("userPassword", encrypt(name, password));
        first.post("/monitor/eye/permission/user", user.toJSONString());
        // The user logs in again because the password has changed. The returned client carries the
        // session for the new password.
        return login(name, password);
    }

    public static EyeClient login(String user, String password) throws Exception {
        EyeClient client = new EyeClient();
        Reply reply = client.post("/monitor/eye/login", loginBody(user, password));
        if (reply.json().getIntValue("code") != 0) {
            throw new IllegalStateException("login failed: " + reply.body);
        }
        // The token is the text between the first '=' and the first ';'. For
        // "eye-local-Auth_Token=abc; Path=/" this gives "abc". The code expects a ';' after the
        // value.
        String cookie = reply.headers.get("set-cookie");
        client.token = cookie.substring(cookie.indexOf('=') + 1, cookie.indexOf(';'));
        client.csrf = reply.headers.get("monitor-csrf-token");
        return client;
    }

    public static String loginBody(String user, String password) throws Exception {
        JSONObject body = new JSONObject();
        body.put("username", user);
        body.put("password", encrypt(user, password));
        // This is the same loginId that the captcha test draws its code for.
        body.put("loginId", "test-login");
        return body.toJSONString();
    }

    /**
     * The password encrypted with the public key that the program gives out for keyName.
     */
    public static String encrypt(String keyName, String password) throws Exception {
        // An anonymous client fetches the key. The "data" field holds the Base64 X.509 public key.
        String key = new EyeClient().get("/monitor/eye/getPublicKey?keyName=" + keyName).json().getString("data");
        PublicKey publicKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // With a 2048-bit key and PKCS#1 padding, the UTF-8 password can be at most 245 bytes.
        return Base64.getEncoder().encodeToString(cipher.doFinal(password.getBytes(StandardCharsets.UTF_8)));
    }

    public Reply get(String path) throws IOException {
        return send("GET", path, null, null);
    }

    public Reply post(String path, String json) throws IOException {
        return send("POST", path, json, null);
    }

    public Reply send(String method, String path, String body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base() + path).openConnection();
        // Redirects are not followed, so tests can see the 301 status and its Location header.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        if (token != null) {
            // The cookie name is the clusterName property plus "-Auth_Token". For example,
            // clusterName "eye-local" gives "eye-local-Auth_Token".
            connection.setRequestProperty("Cookie", System.getProperty("clusterName") + "-Auth_Token=" + token);
            connection.setRequestProperty("monitor-csrf-token", csrf);
        }
        if (headers != null) {
            // Extra headers are applied before the body, so a caller's Content-Type is seen by the
            // check below and is not overwritten.
            headers.forEach(connection::setRequestProperty);
        }
        if (body != null) {
            connection.setDoOutput(true);
            if (connection.getRequestProperty("Content-Type") == null) {
                connection.setRequestProperty("Content-Type", "application/json");
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        Reply reply = new Reply();
        // getResponseCode sends the request, so it must come before the headers and body are read.
        reply.status = connection.getResponseCode();
        connection.getHeaderFields().forEach((name, values) -> {
            // HttpURLConnection lists the status line under a null name, so that entry is skipped.
            if (name != null) {
                reply.headers.put(name.toLowerCase(), values.get(0));
            }
        });
        // For statuses of 400 and above, getInputStream would throw, so the body is read from the
        // error stream, which may be null.
        InputStream in = reply.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[8192];
            // The loop copies chunks until read reports the end of the stream.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
            in.close();
        }
        reply.body = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }
}
