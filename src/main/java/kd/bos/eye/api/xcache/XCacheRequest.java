package kd.bos.eye.api.xcache;

import kd.bos.eye.util.ApiRequest;

/**
 * The body of /eye/xcache: the node to query, a key to read, and the big-key analysis limits.
 */
public class XCacheRequest extends ApiRequest {
    private String node;
    private String kv;
    private int bigKeySize;
    private int bigKeyCount;

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
    }

    public String getKv() {
        return kv;
    }

    public void setKv(String kv) {
        this.kv = kv;
    }

    public int getBigKeySize() {
        return bigKeySize;
    }

    public void setBigKeySize(int bigKeySize) {
        this.bigKeySize = bigKeySize;
    }

    public int getBigKeyCount() {
        return bigKeyCount;
    }

    public void setBigKeyCount(int bigKeyCount) {
        this.bigKeyCount = bigKeyCount;
    }
}
