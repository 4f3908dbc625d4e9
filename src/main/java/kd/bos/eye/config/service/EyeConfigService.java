/*
 * Reads and writes one module's keys as ZooKeeper child nodes through the Curator client that
 * ZKFactory gives for the configUrl property. Each child's name is the key, and its UTF-8 bytes
 * are the value. The module path is fixed at construction, and every call fetches the client
 * again. A failure of any ZooKeeper call surfaces as an IllegalStateException that carries the
 * path.
 */
package kd.bos.eye.config.service;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.CuratorCache;
import org.apache.curator.framework.recipes.cache.CuratorCacheListener;
import org.apache.zookeeper.KeeperException;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * The config centre of one module: its keys are the children of the module's node in ZooKeeper
 * ("&lt;root&gt;&lt;cluster&gt;/monitor/config/&lt;module&gt;"), shared by every eye node of the cluster.
 */
public class EyeConfigService {
    /**
     * Built once from configUrl and the cluster name; every key's node is this path plus "/" and
     * the key.
     */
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
        // A null value is stored as an empty node, which getAllConfig reads back as an empty
        // string rather than null.
        byte[] data = value == null ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
        try {
            // Setting first keeps the usual update to one call, and a node is created only on
            // NoNodeException; creatingParentsIfNeeded makes the module node on the module's first
            // save.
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
     * Every key of the module with its value.
     */
    public Map<String, String> getAllConfig() {
        Map<String, String> configs = new HashMap<>();
        try {
            // Without the module node there are no keys, so an empty map comes back rather than a
            // NoNodeException.
            if (client().checkExists().forPath(modulePath) != null) {
                for (String key : client().getChildren().forPath(modulePath)) {
                    // Keys come from the child listing, and each value from its own read, decoded
                    // as UTF-8.
                    configs.put(key, new String(client().getData().forPath(modulePath + "/" + key), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Reading config " + modulePath + " failed: " + e.getMessage(), e);
        }
        return configs;
    }

    /**
     * Removes every key of the module.
     */
    public void deleteAll() {
        try {
            if (client().checkExists().forPath(modulePath) != null) {
                // Removes the module node itself, not only its children; the next saveConfig
                // creates it again along with the key.
                client().delete().deletingChildrenIfNeeded().forPath(modulePath);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Deleting config " + modulePath + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * Hands the listener each key and value of the module now, and each key saved later from any
     * node.
     */
    public void watch(BiConsumer<String, String> listener) {
        // The cache covers the module node as well as its children, which is why notify filters
        // events by path.
        CuratorCache cache = CuratorCache.build(client(), modulePath);
        // Only creates and changes reach the listener; a deleted key is not reported.
        cache.listenable().addListener(CuratorCacheListener.builder().forCreatesAndChanges((oldNode, node) -> notify(listener, node)).build());
        cache.start();
    }

    private void notify(BiConsumer<String, String> listener, ChildData node) {
        // Drops the module node's own events. The key is the path after the module path and its
        // slash, e.g. ".../ALARM_CONFIG/level" gives "level".
        if (node.getPath().startsWith(modulePath + "/")) {
            listener.accept(node.getPath().substring(modulePath.length() + 1), new String(node.getData(), StandardCharsets.UTF_8));
        }
    }
}
