/*
 * Checks every pooled ZooKeeper client by creating and deleting a per-instance ephemeral node
 * under the client's root path and timing the round trip. For each pool key it looks up a matching
 * full URL in the parsed URL map and uses it to get the client and root path. It records an error
 * or a latency level for each key, labelled with the pool key rather than the resolved URL.
 */
package kd.bos.eye.api.healthcheck.spi.component;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.healthcheck.spi.CheckResult;
import kd.bos.eye.api.healthcheck.spi.HealthCheck;
import kd.bos.instance.Instance;
import kd.bos.zk.ZKFactory;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * ZookeeperCheckExecutor
 * description: ZooKeeper check implement class.
 **/
public class ZookeeperCheckExecutor implements HealthCheck {

    /**
     * Suffix tied to this instance, so checks run from different instances touch different nodes.
     */
    private static final String ZOOKEEPER_HEALTH_CHECK_KEY_SUF = Instance.getInstanceId() + "-healthCheck";

    @Override
    public List<CheckResult> check() {
        ConcurrentHashMap<String, CuratorFramework> poolMap = ZKFactory.poolMap;
        List<CheckResult> retList = new ArrayList<>(poolMap.size());

        Iterator<Map.Entry<String, CuratorFramework>> iterator = poolMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<String, CuratorFramework> next = iterator.next();
            String url = next.getKey();
            String originUrl = url;
            Set<String> aclUrlSet = ZKFactory.parsedUrlMap.keySet();
            // The first parsed key found in iteration that starts with the pool key replaces it;
            // if none does, the pool key is used as is.
            for(String tempUrl : aclUrlSet){
                if(tempUrl.startsWith(url)){
                    originUrl = tempUrl;
                    break;
                }
            }
            long start = System.currentTimeMillis();
            try {
                CuratorFramework client = ZKFactory.getZKClient(originUrl);
                String rootPath = ZKFactory.getZkRootPath(originUrl);
                String checkPath = rootPath + ZOOKEEPER_HEALTH_CHECK_KEY_SUF;
                Stat exists = client.checkExists().forPath(checkPath);
                // The node is created only if missing and then deleted either way, so a node left
                // over from an earlier run is removed too.
                if(exists == null){
                    client.create().withMode(CreateMode.EPHEMERAL).forPath(checkPath);
                }
                client.delete().forPath(checkPath);
            } catch (Exception e) {
                retList.add(ComponentCheckResult.error(url, "ZOOKEEPER", "create/delete path has error,exception message: " + e.getMessage()));
                continue;
            }
            // Timing started before the client lookup, so it includes getting the client as well
            // as the exists, create and delete calls.
            long elapsedTime = System.currentTimeMillis() - start;
            int level = HealthCheck.getLevel(elapsedTime);

            retList.add(ComponentCheckResult.ofResult(url, "ZOOKEEPER", String.format("check cost time: %d ms", elapsedTime), level));
        }
        return retList;
    }
}
