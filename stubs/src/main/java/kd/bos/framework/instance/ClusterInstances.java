package kd.bos.framework.instance;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Stand-in for the host's kd.bos.framework.instance.ClusterInstances: the registry of the
 * cluster's nodes in ZooKeeper (setting "configUrl"). Each node is an ephemeral child of
 * "&lt;root&gt;&lt;cluster&gt;/runtime/monitor/nodes" (standalone X nodes: ".../xnodes") whose data is
 * the node's JSON.
 */
public class ClusterInstances {

    public static Map<String, String> getAllOriginNodesString() {
        return read(nodesPath("nodes"));
    }

    public static Map<String, String> getAllXNodesString() {
        return read(nodesPath("xnodes"));
    }

    /**
     * Publishes this node under its key for as long as this process's ZooKeeper session lives.
     */
    public static void register(String nodeKey, String nodeJson, boolean xNode) throws Exception {
        CuratorFramework client = client();
        String path = nodesPath(xNode ? "xnodes" : "nodes") + "/" + nodeKey;
        byte[] data = nodeJson.getBytes(StandardCharsets.UTF_8);
        try {
            client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, data);
        } catch (KeeperException.NodeExistsException e) {
            client.setData().forPath(path, data);
        }
    }

    static String nodesPath(String kind) {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/runtime/monitor/" + kind;
    }

    private static CuratorFramework client() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    private static Map<String, String> read(String path) {
        Map<String, String> nodes = new HashMap<>();
        try {
            CuratorFramework client = client();
            if (client.checkExists().forPath(path) == null) {
                return nodes;
            }
            for (String child : client.getChildren().forPath(path)) {
                try {
                    nodes.put(child, new String(client.getData().forPath(path + "/" + child), StandardCharsets.UTF_8));
                } catch (KeeperException.NoNodeException gone) {
                    // the node left between the listing and the read
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("Reading the node registry failed: " + e.getMessage(), e);
        }
        return nodes;
    }
}
