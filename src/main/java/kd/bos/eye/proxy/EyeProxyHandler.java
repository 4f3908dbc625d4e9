/*
 * handle0 runs the optional permission check, then targetUrl to find the node and build the URL,
 * then forward to relay the call. The proxy parameters are read from the raw query, and the node
 * must appear in EyeServerService's list. Any failure before a reply header is sent is answered as
 * JSON with code -1 and the failure's message. Subclasses change the destination by overriding
 * targetPath or targetUrl, and they share forward and the static helpers.
 */
package kd.bos.eye.proxy;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.eye.api.appinfo.EyeNodeInfo;
import kd.bos.eye.auth.EyeAuther;
import kd.bos.eye.httpserver.AbstractHttpHandler;
import kd.bos.eye.service.EyeServerService;
import kd.bos.eye.util.ApiResponse;
import kd.bos.eye.util.EyeUriQuery;
import kd.bos.mservice.monitor.lang.LangRes;
import kd.bos.util.JSONUtils;

import org.apache.http.Header;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Reverse proxy to another eye node of the cluster: the query parameter proxynode names the node
 * ("ip:port", as the node registry publishes it) and proxypath the path on it; the method, the
 * other query parameters and the body go on to that node with the proxy header, and its status,
 * content type and body come back. Only registered eye nodes are reached.
 * <p>
 * Calls between eye nodes carry the proxy header; a request with it needs no login. Every node of
 * a cluster takes the value from the setting monitor.proxy.header.value.
 */
public class EyeProxyHandler extends AbstractHttpHandler {
    public static final String PROXY_HEADER_KEY = "monitor-eye-proxy";
    /**
     * Read once at class load, so a changed property takes effect only after a restart.
     */
    public static final String PROXY_HEADER_VALUE = System.getProperty("monitor.proxy.header.value", "eye-proxy");

    static final String NODE_PARAM = "proxynode";
    static final String PATH_PARAM = "proxypath";

    /**
     * The properties are in seconds, e.g. the default 5 gives 5000 ms; a non-numeric value fails
     * class initialization.
     */
    private static final int CONNECT_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.connecttimeout", "5")) * 1000;
    private static final int READ_TIMEOUT = Integer.parseInt(System.getProperty("monitor.proxy.readtimeout", "10")) * 1000;

    private final boolean checkPermission;
    private final boolean useHost;

    /**
     * @param checkPermission whether the caller's permission is checked again before forwarding
     */
    public EyeProxyHandler(boolean checkPermission) {
        this(checkPermission, false);
    }

    /**
     * @param useHost whether the node is reached at the host address it publishes
     *                (hostIp:hostMonitorPort) rather than at its own
     */
    public EyeProxyHandler(boolean checkPermission, boolean useHost) {
        this.checkPermission = checkPermission;
        this.useHost = useHost;
    }

    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        // 反向代理鉴权; a call from another node (proxy header) has no session to check
        if (checkPermission && !EyeAuther.checkSkip(exchange) && !new EyeAuther().proxyPermissionCheck(exchange)) {
            writeError(exchange, "No permission");
            return;
        }
        String target;
        try {
            // A missing node or path throws IllegalArgumentException, which is answered as a JSON
            // error rather than a server error.
            target = targetUrl(exchange);
        } catch (IllegalArgumentException e) {
            writeError(exchange, e.getMessage());
            return;
        }
        try {
            forward(exchange, target);
        } catch (IOException e) {
            // the node could not be reached: nothing is relayed yet
            if (exchange.getResponseCode() != -1) {
                throw e;
            }
            writeError(exchange, e.getMessage());
        }
    }

    /**
     * The URL the request goes on to: the node's monitor address, the target path and the query
     * without the proxy's own parameters.
     */
    protected String targetUrl(HttpExchange exchange) {
        String rawQuery = exchange.getRequestURI().getRawQuery();
        // Parameters are decoded for the lookup, while the forwarded query keeps its raw encoding.
        Map<String, String> params = EyeUriQuery.toMap(rawQuery);
        EyeNodeInfo node = registeredNode(params.get(NODE_PARAM));
        return node.getMonitorUrl(useHost) + targetPath(params) + query(rawQuery, NODE_PARAM, PATH_PARAM);
    }

    protected String targetPath(Map<String, String> params) {
        String path = params.get(PATH_PARAM);
        if (path == null || path.isEmpty()) {
            throw new IllegalArgumentException("Parameter " + PATH_PARAM + " is missing");
        }
        // A path without a leading slash gets one, so "jvm" and "/jvm" reach the same target.
        return path.startsWith("/") ? path : "/" + path;
    }

    /**
     * The registered eye node whose own or host address is the given "ip:port".
     */
    static EyeNodeInfo registeredNode(String address) {
        if (address != null) {
            for (EyeNodeInfo node : EyeServerService.getAllEyeNodes()) {
                // Either of a node's two published addresses is accepted, and the first matching
                // node in the list wins.
                if (address.equals(node.getIp() + ":" + node.getMonitorPort())
                        || address.equals(node.getHostIp() + ":" + node.getHostMonitorPort())) {
                    return node;
                }
            }
        }
        // Also reached when address is null, that is, when proxynode is missing.
        throw new IllegalArgumentException(LangRes.get("EyeProxyHandler_0", "当前IP[{0}]已不存在,请刷新注册中心重试", address));
    }

    /**
     * "?" and the raw query without the named parameters, or "" when nothing is left.
     */
    static String query(String rawQuery, String... dropped) {
        if (rawQuery == null || rawQuery.isEmpty()) {
            return "";
        }
        List<String> names = Arrays.asList(dropped);
        StringBuilder kept = new StringBuilder();
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            // Names are compared raw, without decoding; empty pairs, such as those from "&&", are
            // dropped.
            if (pair.isEmpty() || names.contains(eq < 0 ? pair : pair.substring(0, eq))) {
                continue;
            }
            // e.g. "proxynode=a&x=1&proxypath=b&y=2" gives "?x=1&y=2".
            kept.append(kept.length() == 0 ? "?" : "&").append(pair);
        }
        return kept.toString();
    }

    /**
     * Sends the request on to the target with the proxy header and the caller's cookies (the node
     * reads the same session store) and relays the reply's status,
     * content type and body.
     */
    static void forward(HttpExchange exchange, String target) throws IOException {
        // Keeps the caller's method and takes both timeouts from the properties. Of the request
        // headers, only the proxy header and the cookies go on.
        RequestBuilder request = RequestBuilder.create(exchange.getRequestMethod()).setUri(target)
                .setConfig(RequestConfig.custom().setConnectTimeout(CONNECT_TIMEOUT).setSocketTimeout(READ_TIMEOUT).build())
                .setHeader(PROXY_HEADER_KEY, PROXY_HEADER_VALUE);
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) {
            request.setHeader("Cookie", cookie);
        }
        // The whole body is read into memory; an empty body sends no entity at all.
        byte[] body = readAll(exchange.getRequestBody());
        if (body.length > 0) {
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            // Keeping the caller's content type lets a JSON or form body read the same way on the
            // node.
            request.setEntity(new ByteArrayEntity(body, contentType == null ? null : ContentType.parse(contentType)));
        }
        // A new client for each request, closed together with the response once the body has been
        // copied.
        try (CloseableHttpClient client = HttpClients.createDefault();
             CloseableHttpResponse response = client.execute(request.build())) {
            // The node's body is fully buffered before any header goes back, so its length is
            // known in advance.
            byte[] reply = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            Header type = response.getFirstHeader("Content-Type");
            if (type != null) {
                exchange.getResponseHeaders().set("Content-Type", type.getValue());
            }
            // Any status, errors included, is relayed as it is. -1 tells HttpExchange there is no
            // body, whereas 0 would announce a chunked body of unknown length.
            exchange.sendResponseHeaders(response.getStatusLine().getStatusCode(), reply.length == 0 ? -1 : reply.length);
            if (reply.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply);
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // Reads until the stream ends.
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Errors take the ApiResponse JSON shape with code -1, so callers parse one format for both
     * proxy errors and API replies.
     */
    private void writeError(HttpExchange exchange, String msg) throws IOException {
        ApiResponse<Object> response = new ApiResponse<>();
        response.setCode(-1);
        response.setMsg(msg);
        writeJson(JSONUtils.toString(response), exchange);
    }
}
