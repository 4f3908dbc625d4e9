/*
 * Holds the parameters of a Redis query request on top of the common request fields. It names the
 * target node, a key/value string and a field, and carries the size and count limits used when
 * screening for big keys.
 */
package kd.bos.eye.api.redis;

import kd.bos.eye.util.ApiRequest;

public class RedisRequest extends ApiRequest {

    private String node;
    private String kv;
    private String field;
    // 大key筛选字段
    private int bigKeySize;
    private int bigKeyCount;

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public String getKv() {
        return kv;
    }

    public void setKv(String kv) {
        this.kv = kv;
    }

    public String getNode() {
        return node;
    }

    public void setNode(String node) {
        this.node = node;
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
