/*
 * Plain data holder for one key's statistics in a Redis report, with a nested holder for each
 * listed item; it carries no logic.
 */
package kd.bos.eye.api.redis;

import java.util.ArrayList;
import java.util.List;

/**
 * One big key of the Redis export: its type, item count, size in bytes, ttl and biggest items.
 */
public class RedisStatisticsVO {
    private String key;
    private String keyType;
    /**
     * A wrapper type, so it may be null, unlike byteSize, which defaults to 0.
     */
    private Long itemSize;
    private long byteSize;
    /**
     * Also a wrapper, left null until it is set.
     */
    private Long ttl;
    /**
     * Starts as an empty list rather than null, so items can be added without calling the setter;
     * setItemVOList replaces the list and stores a null as given.
     */
    private List<ChildStatisticsVO> itemVOList = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKeyType() {
        return keyType;
    }

    public void setKeyType(String keyType) {
        this.keyType = keyType;
    }

    public Long getItemSize() {
        return itemSize;
    }

    public void setItemSize(Long itemSize) {
        this.itemSize = itemSize;
    }

    public long getByteSize() {
        return byteSize;
    }

    public void setByteSize(long byteSize) {
        this.byteSize = byteSize;
    }

    public Long getTtl() {
        return ttl;
    }

    public void setTtl(Long ttl) {
        this.ttl = ttl;
    }

    public List<ChildStatisticsVO> getItemVOList() {
        return itemVOList;
    }

    public void setItemVOList(List<ChildStatisticsVO> itemVOList) {
        this.itemVOList = itemVOList;
    }

    /**
     * One item of a big key: its field (or position) and its value's length.
     */
    public static class ChildStatisticsVO {
        private String key;
        private long length;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public long getLength() {
            return length;
        }

        public void setLength(long length) {
            this.length = length;
        }
    }
}
