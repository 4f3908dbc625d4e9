package kd.bos.dlock;

import java.util.Map;

/**
 * Stand-in for the host's kd.bos.dlock.DLock: a distributed lock of the current account
 * (RequestContext), kept in ZooKeeper (setting DLock.type=zookeeper, the default) or in Redis
 * (DLock.type=redis).
 */
public interface DLock extends AutoCloseable {

    static DLock create(String path) {
        return AbstractDLock.newLock(path);
    }

    /**
     * Takes the lock if nobody holds it; true when taken.
     */
    boolean tryLock();

    void unlock();

    /**
     * Releases the lock if this lock holds it.
     */
    @Override
    default void close() {
        unlock();
    }

    /**
     * Every lock of the current account that somebody holds, by lock path.
     */
    static Map<String, DLockInfo> getAllLockInfo() {
        return AbstractDLock.store().getAllLockInfo(AbstractDLock.currentAccount());
    }

    /**
     * Takes the lock away from its holder.
     */
    static void forceUnlock(String path) {
        AbstractDLock.store().forceUnlock(AbstractDLock.currentAccount(), path);
    }

    /**
     * Removes the lock and everyone waiting for it.
     */
    static void forceClear(String path) {
        AbstractDLock.store().forceClear(AbstractDLock.currentAccount(), path);
    }
}
