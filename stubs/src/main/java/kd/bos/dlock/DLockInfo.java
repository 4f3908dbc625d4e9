package kd.bos.dlock;

/**
 * Stand-in for the host's kd.bos.dlock.DLockInfo: who holds a lock, since when, and how many wait.
 */
public class DLockInfo {
    private String key;
    private String owner;
    private String instance;
    private String desc;
    private long createTime;
    private long pttl;
    private String storePath;
    private int waitingLocks;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getInstance() {
        return instance;
    }

    public void setInstance(String instance) {
        this.instance = instance;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Milliseconds until the lock expires by itself; -1 for a lock that lasts until released.
     */
    public long getPttl() {
        return pttl;
    }

    public void setPttl(long pttl) {
        this.pttl = pttl;
    }

    public String getStorePath() {
        return storePath;
    }

    public void setStorePath(String storePath) {
        this.storePath = storePath;
    }

    public int getWaitingLocks() {
        return waitingLocks;
    }

    public void setWaitingLocks(int waitingLocks) {
        this.waitingLocks = waitingLocks;
    }
}
