package kd.bos.elect;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.leader.LeaderLatch;
import org.apache.curator.framework.recipes.leader.LeaderLatchListener;

import kd.bos.util.NetAddressUtils;
import kd.bos.zk.ZKFactory;

/**
 * Stand-in for the host's kd.bos.elect.Elector: a master election among the nodes that started
 * it, held in ZooKeeper ("&lt;root&gt;elect/&lt;name&gt;", a Curator leader latch whose participants
 * are named by their host). Anyone can read the participants and the master.
 */
public class Elector {
    private final String path;
    private final List<ElectorListener> listeners = new ArrayList<>();
    private LeaderLatch latch;

    Elector(String name) {
        this.path = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + "elect/" + name;
    }

    private static CuratorFramework client() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    public synchronized void registerListener(ElectorListener listener) {
        listeners.add(listener);
    }

    /**
     * Takes part in the election; the listeners hear when this node becomes or stops being master.
     */
    public synchronized void start() {
        if (latch != null) {
            return;
        }
        latch = new LeaderLatch(client(), path, NetAddressUtils.getLocalIpAddress());
        latch.addListener(new LeaderLatchListener() {
            @Override
            public void isLeader() {
                listeners.forEach(ElectorListener::notifyMaster);
            }

            @Override
            public void notLeader() {
                listeners.forEach(ElectorListener::notifyLostMaster);
            }
        });
        try {
            latch.start();
        } catch (Exception e) {
            throw new IllegalStateException("Starting the election " + path + " failed: " + e.getMessage(), e);
        }
    }

    /**
     * The participants, the master first.
     */
    public Collection<Node> getNodes() {
        List<Node> nodes = new ArrayList<>();
        try {
            if (client().checkExists().forPath(path) == null) {
                return nodes;
            }
            List<String> children = new ArrayList<>(client().getChildren().forPath(path));
            children.sort(Comparator.comparing(child -> child.substring(child.lastIndexOf('-') + 1)));
            for (String child : children) {
                nodes.add(new Node(new String(client().getData().forPath(path + "/" + child), StandardCharsets.UTF_8)));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Reading the election " + path + " failed: " + e.getMessage(), e);
        }
        return nodes;
    }

    /**
     * The master, or a node without host when nobody takes part.
     */
    public Node getMaster() {
        Collection<Node> nodes = getNodes();
        return nodes.isEmpty() ? new Node(null) : nodes.iterator().next();
    }
}
