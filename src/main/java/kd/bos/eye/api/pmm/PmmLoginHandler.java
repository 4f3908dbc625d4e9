/*
 * Tells the UI whether it can open the configured PMM site already logged in, as a JSON reply with
 * code, data and msg. handle0 reads URL, user and password from PmmConfig and checks the URL with
 * verifySSRF. login then posts the credentials to the site's login path, and getCookie takes the
 * first Set-Cookie of that reply, which handle0 copies onto its own response. data.status is
 * "unable", "failed" or "success" (the last two with a redirectUrl), and any exception thrown in
 * handle0 becomes code -1.
 */
package kd.bos.eye.api.pmm;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLContext;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.StringUtils;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;

public class PmmLoginHandler extends AbstractHttpHandler {

    private static final Log LOGGER = LogFactory.getLog(PmmLoginHandler.class);
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    private static final String LOGIN = "login";
    /**
     * System property holding comma-separated fragments; when it is set and non-empty, the PMM URL
     * must contain at least one of them.
     */
    private static final String WHITE_LIST_CONFIG_KEY = "monitor.pmm.white.list";

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        String url = PmmConfig.getUrl();
        String user = PmmConfig.getUser();
        String password = PmmConfig.getPassword();
        Map<String, Object> response = new HashMap<>(4);

        try {
            Map<String, Object> data = new HashMap<>();
            // With no URL configured nothing is checked or sent, and status is "unable" with code
            // 0.
            if (StringUtils.isNotEmpty(url)) {
                // A rejected URL throws here, so the catch below answers code -1 with the
                // rejection message and no login is tried.
                verifySSRF(url);
                String cookie = login(url, user, password);
                if (cookie == null) {
                    data.put("status", "failed");
                    data.put("redirectUrl", url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN);
                } else {
                    exchange.getResponseHeaders().add("Set-Cookie", cookie);
                    data.put("status", "success");
                    data.put("redirectUrl", url.endsWith("/") ? url : url + "/");
                }
            } else {
                data.put("status", "unable");
            }
            response.put("code", 0);
            response.put("data", data);
            response.put("msg", "success");
        } catch (Exception e) {
            response.put("code", -1);
            response.put("data", null);
            response.put("msg", e.getMessage());
        }

        writeJson(JSONUtils.toString(response), exchange);
    }

    /**
     * Throws IllegalAccessException when the host resolves to a site-local, loopback or link-local
     * address, when the scheme is not http or https, or when a configured whitelist has no entry
     * in the URL. Resolving does a DNS lookup, and an unknown name throws UnknownHostException. A
     * URL with no host resolves through InetAddress.getByName(null) to loopback and is rejected. A
     * URL with no scheme fails with an exception at toLowerCase.
     */
    public static void verifySSRF(String url) throws UnknownHostException, URISyntaxException, IllegalAccessException {
        InetAddress inetAddress = InetAddress.getByName(new URI(url).getHost());
        //是否为内网ip
        boolean isPrivateAddr = (inetAddress.isSiteLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress());
        URI uri = new URI(url);
        // 检查URL是否使用HTTP或HTTPS协议
        String scheme = uri.getScheme().toLowerCase();
        boolean isHttpOrHttps = scheme.equals("http") || scheme.equals("https");

        String whiteList = System.getProperty(WHITE_LIST_CONFIG_KEY);
        boolean isInWhiteList = false;
        if (StringUtils.isNotEmpty(whiteList)) {
            String[] whiteListArr = whiteList.split(",");
            for (String whiteListItem : whiteListArr) {
                if (url.contains(whiteListItem)) {
                    isInWhiteList = true;
                }
            }
        } else {
            //没有添加白名单配置，则不校验白名单
            isInWhiteList = true;
        }

        if (isPrivateAddr || !isHttpOrHttps || !isInWhiteList) {
            throw new IllegalAccessException("PMM url verify failed. The url is illegal");
        }
    }

    /**
     * Posts {"user","password"} as UTF-8 JSON to <url>/login. Returns the reply's first Set-Cookie
     * header, or null when there is none, the reply has an error status or anything fails. A new
     * client is built and closed on every call.
     */
    private String login(String url, String user, String password) {
        CloseableHttpClient httpClient = null;
        try {
            // 创建SSL上下文
            SSLContext sslContext = SSLContexts.createDefault();

            // 创建SSL连接工厂
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);

            // 创建HTTP客户端
            httpClient = HttpClients.custom()
                    .setSSLSocketFactory(sslsf)
                    .build();

            // 创建POST请求
            url = url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN;
            // url now ends in "/login" whether or not the configured URL had a trailing slash, the
            // same path handle0 reports on failure.
            HttpPost loginRequest = new HttpPost(url);

            // 设置登录参数
            Map<String, String> params = new HashMap<>();
            params.put("user", user);
            params.put("password", password);

            String payload = OBJECT_MAPPER.writeValueAsString(params);
            // 设置请求体
            StringEntity entity = new StringEntity(payload, StandardCharsets.UTF_8);
            // Replaces the text/plain type that this StringEntity constructor sets, so the body is
            // sent as JSON.
            entity.setContentType("application/json");
            loginRequest.setEntity(entity);

            // 发送登录请求
            CloseableHttpResponse httpResponse = httpClient.execute(loginRequest);

            // 获取响应头，如果登陆成功，返回包含Cookie的header，否则返回null
            Header[] allHeaders = httpResponse.getAllHeaders();
            // A reply with an error status is a refused login, whatever cookie it sets.
            return httpResponse.getStatusLine().getStatusCode() >= 400 ? null : getCookie(allHeaders);
        } catch (Exception e) {
            // Returning null keeps every login error out of handle0's catch, which then reports
            // status "failed".
            LOGGER.error("pmm login failed.", e);
            return null;
        } finally {
            // httpClient is still null if building the SSL context or client threw. An exception
            // from close is ignored, so it cannot replace the return value.
            if (httpClient != null) {
                try {
                    httpClient.close(); // 关闭客户端
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Names are compared case-sensitively and only the first match is returned, so later
     * Set-Cookie headers are dropped; null means no match.
     */
    private String getCookie(Header[] allHeaders) {
        for (Header header : allHeaders) {
            if (header.getName().equals("Set-Cookie")) {
                return header.getValue();
            }
        }
        return null;
    }

    /**
     * Sends a 302 with the cookie and no body (length -1), then ends the exchange.
     */
    private void redirectToHome(HttpExchange exchange, String url, String cookie) throws IOException {
        exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().add("Location", url);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    /**
     * Same bodiless 302, to url with "/login" appended by the same trailing-slash rule.
     */
    private void redirectToLogin(HttpExchange exchange, String url) throws IOException {
        url = url.endsWith("/") ? url + LOGIN : url + "/" + LOGIN;
        exchange.getResponseHeaders().add("Location", url);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }
}
