package kd.bos.framework.zoowhisper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;

import kd.bos.zk.ZKFactory;

/**
 * Stand-in for the host's kd.bos.framework.zoowhisper.ZooEventifyCenter: reads of the host's
 * ZooKeeper tree.
 */
public class ZooEventifyCenter {

    /**
     * The children of path (under the root of the ZooKeeper URL in setting configUrlKey), each
     * with its data. The clusters of one environment share the URL here.
     */
    public Map<String, String> getChildrenForCrossCluster(String configUrlKey, String clusterName, String path) {
        String url = System.getProperty(configUrlKey);
        String fullPath = ZKFactory.getZkRootPath(url) + path;
        CuratorFramework client = ZKFactory.getZKClient(url);
        Map<String, String> children = new HashMap<>();
        try {
            if (client.checkExists().forPath(fullPath) != null) {
                for (String child : client.getChildren().forPath(fullPath)) {
                    children.put(child, new String(client.getData().forPath(fullPath + "/" + child), StandardCharsets.UTF_8));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Reading " + fullPath + " failed: " + e.getMessage(), e);
        }
        return children;
    }
}
