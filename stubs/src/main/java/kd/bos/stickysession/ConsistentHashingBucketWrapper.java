package kd.bos.stickysession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Stand-in for the host's kd.bos.stickysession.ConsistentHashingBucketWrapper: a consistent-hash
 * ring of nodes (160 virtual points each). A tenant's bucket is the first
 * stickysession.bucket.size (1) distinct nodes clockwise from the tenant's hash.
 */
public class ConsistentHashingBucketWrapper<T> {
    private static final int VIRTUAL_POINTS = 160;

    private final List<T> nodeList;
    private final TreeMap<Long, T> ring = new TreeMap<>();

    public ConsistentHashingBucketWrapper(List<T> nodeList) {
        this.nodeList = new ArrayList<>(nodeList);
        for (T node : this.nodeList) {
            for (int i = 0; i < VIRTUAL_POINTS; i++) {
                ring.put(hash(node + "#" + i), node);
            }
        }
    }

    public List<T> getNodeList() {
        return nodeList;
    }

    public List<T> getBucketList(String key) {
        int size = Math.min(Integer.getInteger("stickysession.bucket.size", 1), new LinkedHashSet<>(nodeList).size());
        Set<T> bucket = new LinkedHashSet<>();
        SortedMap<Long, T> tail = ring.tailMap(hash(key));
        for (Map<Long, T> part : new SortedMap[]{tail, ring}) {
            for (T node : part.values()) {
                if (bucket.size() >= size) {
                    break;
                }
                bucket.add(node);
            }
        }
        return new ArrayList<>(bucket);
    }

    private static long hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(StandardCharsets.UTF_8));
            long hash = 0;
            for (int i = 0; i < 8; i++) {
                hash = (hash << 8) | (digest[i] & 0xFF);
            }
            return hash;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
