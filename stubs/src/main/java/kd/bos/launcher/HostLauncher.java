package kd.bos.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Properties;

import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

import kd.bos.eye.EyeServerMain;
import kd.bos.eye.service.EyeServerService;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;

/**
 * Stand-in for the host platform that loads the eye service: it plays the host's part and no
 * more. It loads the run's settings (host.properties) into system properties, starts ZooKeeper,
 * an Elasticsearch node and the sign-in servers' stand-in (SignInServer) in this process, makes
 * sure the monitor's storage tables exist, and starts EyeServerService.
 */
public class HostLauncher {
    private static EyeServerService service;
    private static boolean attempted;

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    /**
     * Starts everything once per JVM; later calls return at once (a failed start is not retried).
     */
    public static synchronized void start() throws Exception {
        if (attempted) {
            if (service == null) {
                throw new IllegalStateException("The host failed to start");
            }
            return;
        }
        attempted = true;
        loadSettings();
        ServerCnxnFactory zookeeper = startZooKeeper();
        Node elasticsearch = startElasticsearch();
        startSignInServer();
        if (DBHelper.dbIsConfigured()) {
            TableInit.initMonitorTable(DBHelper.getDbConfig());
        }
        service = new EyeServerService();
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            EyeServerMain.stop();
            service.stop();
            SignInServer.stop();
            try {
                elasticsearch.close();
            } catch (IOException ignored) {
                // the process ends anyway
            }
            zookeeper.shutdown();
        }));
    }

    private static void loadSettings() throws IOException {
        Properties settings = new Properties();
        try (InputStream in = HostLauncher.class.getResourceAsStream("/host.properties")) {
            settings.load(in);
        }
        for (String key : settings.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, settings.getProperty(key));
            }
        }
    }

    /**
     * A ZooKeeper server on the port of the setting configUrl.
     */
    private static ServerCnxnFactory startZooKeeper() throws Exception {
        File dataDir = Files.createTempDirectory("eye-zookeeper").toFile();
        ZooKeeperServer server = new ZooKeeperServer(dataDir, dataDir, 2000);
        String servers = System.getProperty("configUrl").split("/")[0];
        int port = Integer.parseInt(servers.substring(servers.lastIndexOf(':') + 1));
        ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", port), 200);
        factory.startup(server);
        return factory;
    }

    /**
     * The sign-in servers' stand-in on the port of the setting signin.port (0: any free port); the
     * settings monitor.cosmiceye.url and monitor.thirdauth.url point at it unless they are set.
     */
    private static void startSignInServer() throws IOException {
        String url = SignInServer.start(Integer.getInteger("signin.port", 0));
        if (System.getProperty("monitor.cosmiceye.url") == null) {
            System.setProperty("monitor.cosmiceye.url", url + "/cosmiceye");
        }
        if (System.getProperty("monitor.thirdauth.url") == null) {
            System.setProperty("monitor.thirdauth.url", url + "/thirdauth/verify");
        }
    }

    private static Node startElasticsearch() throws Exception {
        System.setProperty("es.set.netty.runtime.available.processors", "false");
        Settings settings = Settings.builder()
                .put("cluster.name", "eye-local")
                .put("path.home", Files.createTempDirectory("eye-elasticsearch").toString())
                .put("network.host", "127.0.0.1")
                .put("http.port", System.getProperty("es.http.port"))
                .put("transport.tcp.port", System.getProperty("es.transport.port"))
                .put("discovery.type", "single-node")
                .build();
        Node node = new EmbeddedNode(settings);
        node.start();
        return node;
    }

    private static final class EmbeddedNode extends Node {
        EmbeddedNode(Settings settings) {
            super(InternalSettingsPreparer.prepareEnvironment(settings, null), Collections.singletonList(Netty4Plugin.class), true);
        }

        @Override
        protected void registerDerivedNodeNameWithLogger(String nodeName) {
        }
    }
}
