package kd.bos.eye.config.service;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;

import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.zk.ZKFactory;

/**
 * The config centre of one module: its keys are the children of the module's node in ZooKeeper
 * ("&lt;root&gt;&lt;cluster&gt;/monitor/config/&lt;module&gt;"), shared by every eye node of the cluster.
 */
public class EyeConfigService {
    private static final Log log = LogFactory.getLog(EyeConfigService.class);
    private final String modulePath;

    public EyeConfigService(String module) {
        this.modulePath = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/monitor/config/" + module;
    }

    private static CuratorFramework client() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    /**
     * Creates or sets the key's node.
     */
    public void saveConfig(String childKey, String value) {
        String path = modulePath + "/" + childKey;
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        try {
            try {
                client().setData().forPath(path, data);
            } catch (KeeperException.NoNodeException e) {
                client().create().creatingParentsIfNeeded().forPath(path, data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Saving config " + path + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Gives the listener every key of the module with its value now, and again after each change
     * of the module's keys (ZooKeeper watches, set again on each read).
     */
    public void watch(Consumer<Map<String, String>> listener) {
        CuratorWatcher watcher = new CuratorWatcher() {
            @Override
            public void process(WatchedEvent event) {
                if (event.getType() == Watcher.Event.EventType.None) {
                    return;
                }
                try {
                    listener.accept(read(this));
                } catch (Exception e) {
                    log.error("Reading config " + modulePath + " failed: " + e.getMessage(), e);
                }
            }
        };
        listener.accept(read(watcher));
    }

    private Map<String, String> read(CuratorWatcher watcher) {
        Map<String, String> values = new HashMap<>();
        try {
            if (client().checkExists().usingWatcher(watcher).forPath(modulePath) == null) {
                return values;
            }
            for (String key : client().getChildren().usingWatcher(watcher).forPath(modulePath)) {
                try {
                    values.put(key, new String(client().getData().usingWatcher(watcher).forPath(modulePath + "/" + key), StandardCharsets.UTF_8));
                } catch (KeeperException.NoNodeException gone) {
                    // the key was removed between the listing and the read
                }
            }
        } catch (KeeperException.NoNodeException gone) {
            // the module was removed after the check; its watch reports the next change
        } catch (Exception e) {
            throw new IllegalStateException("Reading config " + modulePath + " failed: " + e.getMessage(), e);
        }
        return values;
    }
}
