/*
 * Serves the business metrics of the whole cluster as one Prometheus text reply. handle checks the
 * Authorization header with BizMetricsService.auth. When that check passes, collectAllNodesMetrics
 * writes this node's metrics into a new temp file and appends each other node's reply, fetched by
 * getMetricsByHttp. writeData then streams the file back, gzipped when the client accepts it.
 * Denials and errors are answered as plain text with status 200.
 */
package kd.bos.eye.api.prometheus;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

public class BizClusterMetricsHandler implements HttpHandler {

    public static final String SERVLET_PATH = "/eye/biz/prometheus";
    /**
     * Read once at class load; every combined metrics file is created under this directory.
     */
    private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
    /**
     * Milliseconds, used by getHttpClient for both the pool lease and the connect.
     */
    private static final int CONNECTION_TIMEOUT = 1000;
    private static final int READ_TIMEOUT = 1000;
    private static final Log logger = LogFactory.getLog(BizClusterMetricsHandler.class);

    @Override
    public void handle(HttpExchange httpExchange) throws IOException {
        List<String> authorization = httpExchange.getRequestHeaders().get("Authorization");
        try {
            // A false result and an IllegalArgumentException both give denial text; the exception
            // message follows "failed." with no separator.
            if (BizMetricsService.auth(authorization)) {
                writeData(httpExchange);
            } else {
                writeData(httpExchange, "Access denied: auth failed.");
            }
        } catch (IllegalArgumentException e) {
            writeData(httpExchange, "Access denied: auth failed." + e.getMessage());
        } catch (Exception e) {
            writeData(httpExchange, "An error occurred: " + e.getMessage());
        }
    }

    private void writeData(HttpExchange exchange, String response) throws IOException {
        try {
            byte[] bytes = response.getBytes(StandardCharsets.UTF_8);
            // Content-Length is the UTF-8 byte count, not the character count.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        } finally {
            exchange.close();
        }
    }

    private void writeData(HttpExchange exchange) throws IOException {
        // The caller's first Authorization value is forwarded to every peer, so each peer checks
        // the same credentials.
        String authorization = exchange.getRequestHeaders().get("Authorization").get(0);
        boolean useGzip = BizMetricsService.isAcceptGzip(exchange)
            && !Boolean.getBoolean("monitor.biz.compression.disable");
        if (useGzip) {
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            exchange.getResponseHeaders().set("Vary", "Accept-Encoding");
        }
        exchange.getResponseHeaders().set("Content-Type", "text/plain; version=0.0.4; charset=utf-8; escaping=underscores");
        // Length 0 starts a chunked body of unknown size. Status 200 and the headers are committed
        // before collecting starts, so a later failure is only logged and the client gets a
        // truncated body.
        exchange.sendResponseHeaders(200, 0);
        // Closing the GZIPOutputStream through try-with-resources writes the gzip trailer the
        // client needs to decompress.
        try (InputStream in = collectAllNodesMetrics(authorization); OutputStream out = useGzip ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
            //read and zip
            IOUtils.copy(in, out);
        } catch (Exception e) {
            logger.warn("An error occurred when write response", e);
        } finally {
            exchange.close();
        }
    }

    private InputStream collectAllNodesMetrics(String auth) throws IOException {
        // This instance is left out because its metrics are written locally first; the other nodes
        // keep ClusterUtils' order.
        List<NodeInfo> sortedNodeInfos = ClusterUtils.getSortedNodeInfos().stream().filter(nodeInfo -> !nodeInfo.getInstanceId().equals(Instance.getInstanceId()))
            .collect(Collectors.toList());
        // "BIZMETRICS" plus the 32 hex digits of a random UUID gives each request its own file.
        String path = FileUtils.checkFileUrl(TEMP_DIR + "/BIZMETRICS" + UUID.randomUUID().toString().replace("-", ""));
        // Timeout argument: 1000 * 60 * 2 = 120000 ms, two minutes.
        FileTimeoutUtil.removeFile(path, null, 1000L * 60L * 2);
        //输出当前节点metric
        BizMetricsService.getMetrics(Files.newOutputStream(Paths.get(path)));
        // Peers are fetched one after another, each with a new client, appending to the file.
        // Example: 3 unreachable peers each waiting out the 1000 ms connect timeout add about 3 s
        // before any body is sent.
        for (NodeInfo nodeInfo : sortedNodeInfos) {
            HashMap<String, String> header = new HashMap<>();
            header.put("Authorization", auth);
            // A client from HttpClientBuilder decompresses gzip replies by default, so the file
            // still receives plain text.
            header.put("Accept-Encoding", "gzip");
            String url = "http://" + nodeInfo.getHostIp() + ":" + nodeInfo.getHostMonitorPort() + "/monitor/eye/biz/prometheusmetrics";
            try (CloseableHttpClient client = getHttpClient(); //not optimal, todo collect parallel
                 FileOutputStream out = new FileOutputStream(path, true)) {
                IOUtils.copy(getMetricsByHttp(client, url, header), out);
            } catch (IOException e) {
                // A failing peer is logged and skipped; the reply still carries the other nodes'
                // metrics.
                logger.error("collect biz prometheus metrics on " + nodeInfo.getHostIp() + " failed.", e);
            }
        }
        // Closed by writeData's try-with-resources after copying.
        return Files.newInputStream(Paths.get(path));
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
        return response.getEntity().getContent();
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
}
