/*
 * Serves the general Prometheus metrics of every cluster node as one text reply. After
 * PrometheusMetricsUtils.auth accepts the Authorization header, collectAllNodesMetrics writes this
 * node's metrics through PrometheusMetricsUtils into a new temp file. It then appends each other
 * node's reply from its /monitor/eye/prometheusmetrics path. writeClusterMetrics streams the file
 * back, gzipped when the client accepts it, and denials are answered as plain text with status
 * 200.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import kd.bos.eye.api.thread.entity.NodeInfo;
import kd.bos.eye.util.ClusterUtils;
import kd.bos.fileservice.utils.FileTimeoutUtil;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.FileUtils;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

public class ClusterMetricsHandler implements HttpHandler {

    /**
     * Read once at class load; combined files are created under this directory.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * Milliseconds for pool lease and connect, applied in getHttpClient.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;
    private static final Log logger = LogFactory.getLog(ClusterMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        // Only IllegalArgumentException becomes a reply; other exceptions raised outside
        // writeClusterMetrics' own catch leave handle.
        try {
            List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
            if (PrometheusMetricsUtils.auth(authorization)) {
                writeClusterMetrics(httpExchange);
            } else {
                writeData("access denied: auth failed.", httpExchange);
            }
        } catch (IllegalArgumentException e) {
            writeData("access denied: " + e.getMessage(), httpExchange);
        }
    }

    protected void writeData(String content, HttpExchange exchange) throws IOException {
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count; the exchange is closed even if writing
            // fails.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void writeClusterMetrics(HttpExchange exchange) throws IOException {
        // The caller's first Authorization value is forwarded to every peer so each peer checks
        // the same credentials.
        String authorization = exchange.getRequestHeaders().get("Authorization").get(0);
        boolean useGzip = BizMetricsService.isAcceptGzip(exchange)
            && !Boolean.getBoolean("monitor.metrics.compression.disable");
        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");
        // Headers and status 200 are committed before collecting, so later failures are only
        // logged and truncate the body.
        exchange.sendResponseHeaders(200, 0);
        // Closing the gzip stream through try-with-resources writes its trailer.
        try (InputStream in = collectAllNodesMetrics(authorization);
             OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            //read and zip
            IOUtils.copy(in, out);
        } catch (Exception e) {
            logger.warn("An error occurred when write response", e);
        } finally {
            exchange.close();
        }
    }

    private InputStream collectAllNodesMetrics(String auth) throws IOException {
        // This instance is left out because its metrics are written locally first.
        List<NodeInfo> sortedNodeInfos = ClusterUtils.getSortedNodeInfos().stream().filter(nodeInfo -> !nodeInfo.getInstanceId().equals(Instance.getInstanceId()))
            .collect(Collectors.toList());
        // "METRICS" plus 32 random hex digits gives each request its own file.
        String path = FileUtils.checkFileUrl(TEMP_DIR + "/METRICS" + UUID.randomUUID().toString().replace("-", ""));
        // Timeout argument: 1000 * 60 * 2 = 120000 ms, two minutes.
        FileTimeoutUtil.removeFile(path, null, 1000L * 60L * 2);
        // The writer is closed before any peer appends, so its buffered text reaches the file
        // first and cannot land after peer data.
        try (OutputStreamWriter writer = new OutputStreamWriter(Files.newOutputStream(Paths.get(path)), StandardCharsets.UTF_8)) {
            PrometheusMetricsUtils.writePrometheusMetrics(writer);
        }
        // Peers are fetched one after another with the 1000 ms timeouts. Example: 4 unreachable
        // peers add about 4 s before any body is sent.
        for (NodeInfo nodeInfo : sortedNodeInfos) {
            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", auth);
            // The HttpClientBuilder client decompresses gzip replies by default, so the file
            // receives plain text.
            header.put("Accept-Encoding", "gzip");
            String url = "http://" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort() + "/monitor/eye/prometheusmetrics";
            try (CloseableHttpClient client = getHttpClient(); //not optimal, todo collect parallel
                 FileOutputStream out = new FileOutputStream(path, true)) {
                IOUtils.copy(getMetricsByHttp(client, url, header), out);
            } catch (IOException e) {
                // A failing peer is logged and skipped; the other nodes' metrics still reach the
                // reply.
                logger.error("collect prometheus metrics on " + nodeInfo.getHostIp() + " failed.", e);
            }
        }
        // Closed by writeClusterMetrics' try-with-resources.
        return Files.newInputStream(Paths.get(path));
    }

    private CloseableHttpClient getHttpClient() {
        // useSystemProperties applies JVM settings such as proxies; READ_TIMEOUT limits each wait
        // for data, not the whole transfer.
        return HttpClientBuilder.create().useSystemProperties().setDefaultRequestConfig(
            RequestConfig.custom().setConnectionRequestTimeout(CONNECTION_TIMEOUT)
                .setConnectTimeout(CONNECTION_TIMEOUT)
                .setSocketTimeout(READ_TIMEOUT)
                .build()).build();
    }

    private InputStream getMetricsByHttp(CloseableHttpClient client, String url, Map<String, String> headers) throws IOException {
        HttpGet httpGet = new HttpGet(url);
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpGet.setHeader(entry.getKey(), entry.getValue());
        }
        HttpResponse response = client.execute(httpGet);
        // A peer answers a refused or failed scrape with a plain message, not with the Prometheus
        // text format, so that reply is skipped as a failing peer.
        Header contentType = response.getFirstHeader("Content-Type");
        if (contentType == null || !contentType.getValue().contains("version=0.0.4")) {
            throw new IOException(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8));
        }
        // The caller copies this stream into the shared temp file.
        return response.getEntity().getContent();
    }
}
