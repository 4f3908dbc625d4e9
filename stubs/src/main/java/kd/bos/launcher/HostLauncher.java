package kd.bos.launcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.io.ByteStreams;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.log4jappender.KafkaLog4jAppender;
import org.apache.log4j.Logger;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

import kd.bos.db.datasource.DataSourceFactory;
import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import kd.bos.eye.EyeServerMain;
import kd.bos.eye.service.EyeServerService;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.TableInit;
import kd.bos.ksql.shell.KDDriverUtil;
import kd.bos.util.NetAddressUtils;

/**
 * Stand-in for the host platform that loads the eye service: it plays the host's part and no
 * more. It loads the run's settings (host.properties) into system properties, starts ZooKeeper,
 * an Elasticsearch node, a Kafka broker, the log pipeline (a Kafka log appender and the Logstash
 * stand-in LogstashServer) and the sign-in servers' stand-in (SignInServer) in this process,
 * makes sure the monitor's storage tables and the host's own tables in the accounts' databases
 * exist, and starts EyeServerService.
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
        KafkaRaftServer kafka = startKafka();
        startLogPipeline();
        startSignInServer();
        if (DBHelper.dbIsConfigured()) {
            TableInit.initMonitorTable(DBHelper.getDbConfig());
        }
        initAccountDatabases();
        service = new EyeServerService();
        service.start();
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            EyeServerMain.stop();
            service.stop();
            SignInServer.stop();
            LogstashServer.stop();
            try {
                elasticsearch.close();
            } catch (IOException ignored) {
                // the process ends anyway
            }
            kafka.shutdown();
            zookeeper.shutdown();
        }));
    }

    /**
     * Creates the host's own tables (host-schema.sql) in each account's first database, where
     * DB.query finds them.
     */
    private static void initAccountDatabases() throws Exception {
        InputStream in = HostLauncher.class.getResourceAsStream("/host-schema.sql");
        if (in == null) {
            return;
        }
        String script = new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        Set<String> accounts = new HashSet<>();
        for (String[] dataSource : DataSourceFactory.getAllDBInstanceDataSource()) {
            if (accounts.add(dataSource[4])) {
                Properties properties = new Properties();
                properties.setProperty("user", dataSource[1]);
                properties.setProperty("password", dataSource[2] == null ? "" : dataSource[2]);
                try (Connection connection = KDDriverUtil.connect(dataSource[0], properties);
                     Statement statement = connection.createStatement()) {
                    for (String sql : script.split(";")) {
                        if (!sql.trim().isEmpty()) {
                            statement.execute(sql);
                        }
                    }
                }
            }
        }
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
        // The host gives each node the address its console is reached at from the other nodes.
        if (System.getProperty("MONITOR_HTTP_HOST_IP") == null) {
            System.setProperty("MONITOR_HTTP_HOST_IP", NetAddressUtils.getLocalIpAddress());
        }
        if (System.getProperty("MONITOR_HTTP_HOST_PORT") == null) {
            System.setProperty("MONITOR_HTTP_HOST_PORT", System.getProperty("EYE_HTTP_PORT"));
        }
        // The log pipeline of the host: its apps write their logs to the Kafka broker, and the
        // logs are kept in the Elasticsearch node, both started here.
        if (System.getProperty("monitor.es.url") == null) {
            System.setProperty("monitor.es.url", "http://127.0.0.1:" + System.getProperty("es.http.port"));
        }
        if (System.getProperty("log.config") == null) {
            System.setProperty("log.config", "{\"appenders\":[\"console\",\"kafka\"],\"kafka\":{\"topic\":\""
                    + System.getProperty("clusterName") + "-log\",\"brokerList\":\"127.0.0.1:" + System.getProperty("kafka.port") + "\"}}");
        }
    }

    /**
     * The host's log pipeline, when log.config names the kafka appender: the loggers of the console
     * and the host (kd.bos) also write to its topic on its brokers, one JSON document a line, and
     * the Logstash stand-in takes the topic into the day's log index of Elasticsearch on the port
     * of the setting logstash.port; monitor.logstash.url points at it unless it is set.
     */
    private static void startLogPipeline() throws IOException {
        JSONObject logConfig = JSON.parseObject(System.getProperty("log.config"));
        JSONArray appenders = logConfig.getJSONArray("appenders");
        if (appenders == null || !appenders.contains("kafka")) {
            return;
        }
        JSONObject kafka = logConfig.getJSONObject("kafka");
        KafkaLog4jAppender appender = new KafkaLog4jAppender();
        appender.setBrokerList(kafka.getString("brokerList"));
        appender.setTopic(kafka.getString("topic"));
        appender.setSyncSend(false);
        appender.setMaxBlockMs(5000);
        appender.setLayout(new JsonLogLayout());
        appender.activateOptions();
        Logger.getLogger("kd.bos").addAppender(appender);
        String url = LogstashServer.start(Integer.getInteger("logstash.port", 0), kafka.getString("brokerList"), kafka.getString("topic"),
                System.getProperty("monitor.es.url"), System.getProperty("clusterName") + "-log-");
        if (System.getProperty("monitor.logstash.url") == null) {
            System.setProperty("monitor.logstash.url", url);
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

    /**
     * A single-node Kafka broker (KRaft, broker and controller in one) on the ports of the settings
     * kafka.port and kafka.controller.port, with a fresh log directory.
     */
    private static KafkaRaftServer startKafka() throws IOException {
        File logDir = Files.createTempDirectory("eye-kafka").toFile();
        String port = System.getProperty("kafka.port");
        String controllerPort = System.getProperty("kafka.controller.port");
        Properties meta = new Properties();
        meta.setProperty("version", "1");
        meta.setProperty("node.id", "1");
        meta.setProperty("cluster.id", Uuid.randomUuid().toString());
        try (OutputStream out = Files.newOutputStream(new File(logDir, "meta.properties").toPath())) {
            meta.store(out, null);
        }
        Properties config = new Properties();
        config.setProperty("process.roles", "broker,controller");
        config.setProperty("node.id", "1");
        config.setProperty("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        config.setProperty("listeners", "PLAINTEXT://127.0.0.1:" + port + ",CONTROLLER://127.0.0.1:" + controllerPort);
        config.setProperty("controller.listener.names", "CONTROLLER");
        config.setProperty("log.dirs", logDir.getAbsolutePath());
        config.setProperty("offsets.topic.replication.factor", "1");
        config.setProperty("transaction.state.log.replication.factor", "1");
        config.setProperty("transaction.state.log.min.isr", "1");
        config.setProperty("group.initial.rebalance.delay.ms", "0");
        KafkaRaftServer server = new KafkaRaftServer(new KafkaConfig(config), Time.SYSTEM);
        server.startup();
        return server;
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
