package kd.bos.resource.balancer.quota;

import com.alibaba.fastjson.JSON;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.KeeperException;

import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

/**
 * Stand-in for the host's kd.bos.resource.balancer.quota.TenantWeightManage: the weights by which
 * the platform's shared resource queues are shared among the accounts (tenants), kept in
 * ZooKeeper (setting "configUrl") under "&lt;root&gt;&lt;cluster&gt;/resource/balancer/quota": the
 * manual weight of each account ("manual", a JSON object accountId to weight), the weight of every
 * other account ("defaultWeight", default 1) and the queue length each account may wait in
 * ("defaultQueueSize", default 100).
 */
public class TenantWeightManage {
    public static final int DEFAULT_WEIGHT = 1;
    public static final int DEFAULT_QUEUE_SIZE = 100;

    public static List<Account> getAllAccountsOfCurrentEnv() {
        return AccountUtils.getAllAccountsOfCurrentEnv();
    }

    /**
     * The accounts' manual weights, by account id.
     */
    public static Map<String, Integer> getManualWeights() {
        String json = read("manual");
        Map<String, Integer> weights = new TreeMap<>();
        if (json != null) {
            JSON.parseObject(json).forEach((accountId, weight) -> weights.put(accountId, ((Number) weight).intValue()));
        }
        return weights;
    }

    /**
     * Sets the account's manual weight; a null weight gives the account the default weight again.
     */
    public static synchronized void saveManualWeight(String accountId, Integer weight) {
        Map<String, Integer> weights = getManualWeights();
        if (weight == null) {
            weights.remove(accountId);
        } else {
            weights.put(accountId, weight);
        }
        write("manual", JSON.toJSONString(weights));
    }

    public static int getDefaultWeight() {
        String value = read("defaultWeight");
        return value == null ? DEFAULT_WEIGHT : Integer.parseInt(value);
    }

    public static void saveDefaultWeight(int weight) {
        write("defaultWeight", String.valueOf(weight));
    }

    public static int getDefaultQueueSize() {
        String value = read("defaultQueueSize");
        return value == null ? DEFAULT_QUEUE_SIZE : Integer.parseInt(value);
    }

    public static void saveDefaultQueueSize(int size) {
        write("defaultQueueSize", String.valueOf(size));
    }

    private static String path(String key) {
        return ZKFactory.getZkRootPath(System.getProperty("configUrl")) + Instance.getClusterName() + "/resource/balancer/quota/" + key;
    }

    private static CuratorFramework client() {
        return ZKFactory.getZKClient(System.getProperty("configUrl"));
    }

    private static String read(String key) {
        try {
            return new String(client().getData().forPath(path(key)), StandardCharsets.UTF_8);
        } catch (KeeperException.NoNodeException e) {
            return null;
        } catch (Exception e) {
            throw new IllegalStateException("Reading " + path(key) + " failed: " + e.getMessage(), e);
        }
    }

    private static void write(String key, String value) {
        byte[] data = value.getBytes(StandardCharsets.UTF_8);
        try {
            try {
                client().setData().forPath(path(key), data);
            } catch (KeeperException.NoNodeException e) {
                client().create().creatingParentsIfNeeded().forPath(path(key), data);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Saving " + path(key) + " failed: " + e.getMessage(), e);
        }
    }
}
