/*
 * Serves a bundled monitor web page from classpath resources under a configured directory, mounted
 * at a URL context prefix. handle0 strips the context and sends any path other than the root,
 * "/index" or one containing ".html" to a redirect. doHandleOld maps the root forms to "/i.html",
 * sets the content type from the extension and writes the bytes. "/i.html" is treated as a
 * template: the "server" query parameter becomes a relative proxy address. The page title is
 * chosen by asking the target node, only when it is a registered cluster node, whether its
 * flydb.service property lists a FlyDB role.
 */
package kd.bos.eye.api.algox;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.html.HtmlEscapers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.proxy.EyeProxyHandler;
import kd.bos.eye.util.ResourceHandlerUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.monitor.home.NodeInfo;
import kd.bos.monitor.metric.MetricHandler;
import kd.bos.monitor.service.MonitorServerService;
import kd.bos.monitor.util.HttpClients;

public class FlinkResourceHandler extends AbstractHttpHandler {

    private static final Log logger = LogFactory.getLog(FlinkResourceHandler.class);
    private final String path;
    private final String context;

    private static final String HTTP_HEADER_CONTENT_TYPE = "Content-Type";
    /**
     * The property is in seconds, default 10, giving 10000 ms. A non-numeric value makes class
     * initialization fail.
     */
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10")) * 1000;

    /**
     * path is the resource directory prefix; context is the URL prefix stripped from every request
     * path.
     */
    public FlinkResourceHandler(String path, String context) {
        this.path = path;
        this.context = context;
    }

    @Override
    public void handle0(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String reqPath = uri.getPath();
        // With context "/eye/flink", the path "/eye/flink/index" becomes "/index", and
        // "/eye/flink" alone becomes "" and is then normalized to "/".
        int pos = reqPath.indexOf(context);
        reqPath = reqPath.substring(pos + context.length());
        if(!reqPath.startsWith("/")){
            reqPath = "/" + reqPath;
        }
        if(!"/".equals(reqPath) && !"/index".equals(reqPath) && !reqPath.contains(".html")){
            ResourceHandlerUtils.flinkResourceRedirect(exchange, context);
            return;
        }

        doHandleOld(exchange);

    }

    private void doHandleOld(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        Map<String, String> params = getParams(exchange, false);
        String reqPath = uri.getPath();
        int pos = reqPath.indexOf(context);
        reqPath = reqPath.substring(pos + context.length());
        if(!reqPath.startsWith("/")){
            reqPath = "/" + reqPath;
        }
        // Both root forms serve the template page, so only that page goes through replaceIndex.
        if("/".equals(reqPath) || "/index".equals(reqPath)){
            reqPath = "/i.html";
        }

        // Resolved with Class.getResourceAsStream on MetricHandler, so the lookup is relative to
        // that class's package unless path starts with "/". A missing resource gets a 404 with no
        // body.
        InputStream in = MetricHandler.class.getResourceAsStream(path + reqPath);
        if (in == null) {
            exchange.sendResponseHeaders(404, 0);
            exchange.close();
            return;
        }
        try {
            // Extensions not listed here are sent without a Content-Type header.
            if (reqPath.endsWith(".js")) {
                exchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
            } else if (reqPath.endsWith(".jsx")) {
                exchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/javascript; charset=UTF-8");
            } else if (reqPath.endsWith(".css")) {
                exchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/css; charset=UTF-8");
            } else if (reqPath.endsWith(".html") || reqPath.endsWith(".htm")) {
                exchange.getResponseHeaders().set(HTTP_HEADER_CONTENT_TYPE, "text/html; charset=UTF-8");

            }

            // The resource is buffered fully so its final length, after replacement, can be sent
            // in the headers.
            byte[] response = readBytes(in);
            if(reqPath.endsWith("/i.html")){
                response = replaceIndex(response, params);
            }

            // Replies use status 200 with the exact byte length, after any template replacement.
            exchange.sendResponseHeaders(200, response.length);
            OutputStream os = exchange.getResponseBody();
            os.write(response);
            exchange.close();

        } finally {
            // The resource stream is closed on every path, including when writing the reply
            // throws.
            in.close();
        }
    }

    /**
     * 将前端页面中的{@code {flinkServer}}替换成Flink Web UI Proxy地址，并按是否为 FlyDB 节点替换页面标题
     *
     * @param response http请求返回
     * @param params   http请求参数
     * @return 替换后的页面内容
     */
    private byte[] replaceIndex(byte[] response, Map<String, String> params) throws UnsupportedEncodingException {
        String text = new String(response, StandardCharsets.UTF_8);
        // Example: server "/x/eye/p" gives pos of "/eye", keeps "/p" after those four characters
        // and yields "../p". A missing parameter leaves the placeholder replaced by "".
        String flinkServer = params.getOrDefault("server", "");
        int pos = flinkServer.indexOf("/eye");
        flinkServer = flinkServer.isEmpty() ? "" : ".." + flinkServer.substring(pos + 4);
        // Only the page copy is HTML-escaped; the unescaped value is what isFlyDBService parses.
        text = text.replace("{flinkServer}", HtmlEscapers.htmlEscaper().escape(flinkServer));
        if (isFlyDBService(flinkServer)) {
            text = text.replace("{titleName}", "SuperQuery Monitor");
            text = text.replace("{navbarHeaderName}", "SuperQuery Monitor");
        } else {
            text = text.replace("{titleName}", "AlgoX Monitor");
            text = text.replace("{navbarHeaderName}", "AlgoX Monitor");
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }


    /**
     * 判断目标节点是否包含 FlyDB 服务。
     * <p>
     * 该方法会从 {@code flinkServer} 中解析出目标节点地址，仅对集群中已注册的节点
     * 通过代理调用其 {@code /monitor/goldeye/systemproperties} 接口，
     * 获取 flydb.service 配置，然后判断其中是否包含 FlyDB 相关服务。
     * <p>
     * 主要用于前端模板渲染时，根据是否为 FlyDB 节点来设置页面标题等提示文本。
     *
     * @param flinkServer Flink Web UI 的代理地址
     * @return 当包含 flydb-server/flydb-worker/flydb-proxy 服务时返回 true，
     *         解析失败或不包含时返回 false
     */
    private boolean isFlyDBService(String flinkServer) {
        // With no host to extract, the method returns false without any network call.
        String targetHost = extractTargetHost(flinkServer);
        if (targetHost == null || targetHost.isEmpty()) {
            return false;
        }

        // 验证目标地址是否为集群中的合法节点,阻止攻击者访问未注册的地址
        if (!isRegisteredNode(targetHost)) {
            logger.warn("isFlyDBService: target host [{}] is not a registered cluster node, request blocked.", targetHost);
            return false;
        }

        Map<String, String> proxyHeader = new HashMap<>();
        proxyHeader.put(EyeProxyHandler.PROXY_HEADER_KEY, EyeProxyHandler.PROXY_HEADER_VALUE);
        // The request filters for the flydb.service property only; 5000 and READ_TIMEOUT are
        // passed as the two timeout arguments.
        String resJson = HttpClients.get("http://" + targetHost + "/monitor/goldeye/systemproperties?filter=flydb.service&proxyurl=/ierp/monitor/eye/proxy", proxyHeader, 5000, READ_TIMEOUT);

        String flyDBServer = null;
        JSONObject jsonObject = JSON.parseObject(resJson);
        if (jsonObject != null) {
            JSONArray data = jsonObject.getJSONArray("data");
            // Only the first element of data is read. An absent or empty array leaves flyDBServer
            // null, so the result is false.
            if (data != null && !data.isEmpty()) {
                flyDBServer = data.getJSONObject(0).getString("value");
            }
        }
        if (flyDBServer != null && flyDBServer.trim().length() > 0) {
            // Example: "flydb-worker, other" splits and trims to "flydb-worker", which matches, so
            // the method returns true.
            String[] split = flyDBServer.split(",");
            for (String server : split) {
                String trim = server.trim();
                if ("flydb-server".equals(trim) || "flydb-worker".equals(trim) || "flydb-proxy".equals(trim)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 从 flinkServer 中解析出目标节点地址。
     *
     * @param flinkServer Flink Web UI 的代理地址
     * @return 解析出的目标节点地址（host:port），解析失败返回 null
     */
    private String extractTargetHost(String flinkServer) {
        if (flinkServer == null || flinkServer.isEmpty()) {
            return null;
        }
        // 取 "abc" 及其后一个字符之后的内容，截到 "/monitor" 为止（没有则取到末尾）
        int markerIndex = flinkServer.indexOf("abc");
        if (markerIndex == -1) {
            return null;
        }
        String sub = flinkServer.substring(markerIndex + 4);
        int monitorPos = sub.indexOf("/monitor");
        if (monitorPos == -1) {
            return sub;
        }
        return sub.substring(0, monitorPos);
    }

    /**
     * 验证目标地址是否为集群中的合法节点。
     * <p>
     * 比较目标地址是否匹配任意节点的 {@code hostIp + ":" + hostMonitorPort}。
     *
     * @param targetHost 待验证的目标地址，格式为 &lt;host&gt;:&lt;port&gt;
     * @return 如果是注册的节点则返回 true
     */
    private boolean isRegisteredNode(String targetHost) {
        try {
            ArrayList<NodeInfo> allNodes = MonitorServerService.getAllNodes();
            for (NodeInfo node : allNodes) {
                String nodeAddr = node.getHostIp() + ":" + node.getHostMonitorPort();
                if (nodeAddr.equals(targetHost)) {
                    return true;
                }
            }
        } catch (Exception e) {
            logger.error("Failed to validate target host against registered nodes", e);
            return false;
        }
        return false;
    }

    /**
     * Copies one byte at a time into memory until end of stream; an empty resource yields a
     * zero-length array.
     */
    private byte[] readBytes(final InputStream input) throws IOException {
        try(ByteArrayOutputStream bos = new ByteArrayOutputStream()){
            int value;
            while ((value = input.read()) != -1){
                bos.write(value);
            }
            bos.flush();
            return bos.toByteArray();
        }
    }
}
