package kd.bos.zk;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;

/**
 * Stand-in for the host's kd.bos.zk.ZKFactory: one Curator client per ZooKeeper URL. A URL is
 * "host:port[,host:port...][/root]"; the part after the first "/" is the root path of the
 * host's nodes.
 */
public class ZKFactory {
    /** The client of each URL, keyed by the URL's servers part. */
    public static final ConcurrentHashMap<String, CuratorFramework> poolMap = new ConcurrentHashMap<>();
    /** Every URL asked for, with its servers part. */
    public static final ConcurrentHashMap<String, String> parsedUrlMap = new ConcurrentHashMap<>();

    public static CuratorFramework getZKClient(String url) {
        String servers = servers(url);
        parsedUrlMap.put(url, servers);
        return poolMap.computeIfAbsent(servers, s -> {
            CuratorFramework client = CuratorFrameworkFactory.newClient(s, new ExponentialBackoffRetry(500, 3));
            client.start();
            return client;
        });
    }

    /**
     * The root path of the URL, ending with "/".
     */
    public static String getZkRootPath(String url) {
        int slash = url.indexOf('/');
        String root = slash < 0 ? "/" : url.substring(slash);
        return root.endsWith("/") ? root : root + "/";
    }

    private static String servers(String url) {
        int slash = url.indexOf('/');
        return slash < 0 ? url : url.substring(0, slash);
    }
}
