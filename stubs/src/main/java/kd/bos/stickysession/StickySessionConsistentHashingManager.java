package kd.bos.stickysession;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.stickysession.StickySessionConsistentHashingManager: the hash
 * rings by which tenants stick to the instances of an app (RPC) or the consumers of a queue (MQ).
 */
public class StickySessionConsistentHashingManager {
    private static final Map<String, ConsistentHashingBucketWrapper<String>> RPC = new ConcurrentHashMap<>();
    private static final Map<String, ConsistentHashingBucketWrapper<String>> MQ = new ConcurrentHashMap<>();

    public static ConsistentHashingBucketWrapper<String> getRpcHashingBucket(String appId) {
        return RPC.get(appId);
    }

    public static ConsistentHashingBucketWrapper<String> getOrCreateRpcHashingBucket(String appId, List<String> hosts) {
        return RPC.computeIfAbsent(appId, a -> new ConsistentHashingBucketWrapper<>(hosts));
    }

    public static ConsistentHashingBucketWrapper<String> getMqHashingBucket(String queue) {
        return MQ.get(queue);
    }

    public static ConsistentHashingBucketWrapper<String> getOrCreateMqHashingBucket(String queue, List<String> hosts) {
        return MQ.computeIfAbsent(queue, q -> new ConsistentHashingBucketWrapper<>(hosts));
    }
}
