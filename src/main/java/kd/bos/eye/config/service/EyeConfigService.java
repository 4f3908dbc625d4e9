package kd.bos.eye.config.service;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * The config centre of one module: its keys are the children of the module's node in ZooKeeper
 * ("&lt;root&gt;&lt;cluster&gt;/monitor/config/&lt;module&gt;"), shared by every eye node of the cluster.
 */
public class EyeConfigService {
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
}
