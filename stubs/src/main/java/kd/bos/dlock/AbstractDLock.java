package kd.bos.dlock;

import com.alibaba.fastjson.JSON;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.curator.framework.CuratorFramework;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

import kd.bos.context.RequestContext;
import kd.bos.instance.Instance;
import kd.bos.redis.RedisFactory;
import kd.bos.zk.ZKFactory;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;
import redis.clients.jedis.params.SetParams;

/**
 * Stand-in for the host's kd.bos.dlock.AbstractDLock: the base of the lock kinds. A held lock is
 * described by JSON {key, owner, instance, desc, createTime}. In ZooKeeper each lock is the node
 * "&lt;root&gt;dlock/&lt;account&gt;/&lt;encoded path&gt;" whose ephemeral sequential children are the
 * contenders (the lowest holds it); in Redis it is the key "dlock:&lt;account&gt;:&lt;path&gt;", which
 * expires after DLock.redis.ttl ms (30000).
 */
public abstract class AbstractDLock implements DLock {
    private static final String NO_ACCOUNT = "_";

    protected final String account;
    protected final String path;

    AbstractDLock(String account, String path) {
        this.account = account;
        this.path = path;
    }

    static String currentAccount() {
        String account = RequestContext.get().getAccountId();
        return account == null || account.isEmpty() ? NO_ACCOUNT : account;
    }

    static LockStore store() {
        return "redis".equals(System.getProperty("DLock.type", "zookeeper")) ? new RedisStore() : new ZooKeeperStore();
    }

    static DLock newLock(String path) {
        String account = currentAccount();
        LockStore store = store();
        return new AbstractDLock(account, path) {
            private String held;

            @Override
            public boolean tryLock() {
                held = store.tryLock(account, path);
                return held != null;
            }

            @Override
            public void unlock() {
                if (held != null) {
                    store.release(held);
                    held = null;
                }
            }
        };
    }

    /**
     * The accounts that hold or wait for locks.
     */
    public String[] getLockAccountIds() {
        Set<String> accounts = store().accounts();
        accounts.remove(NO_ACCOUNT);
        return accounts.toArray(new String[0]);
    }

    static String holder(String path) {
        Map<String, Object> info = new HashMap<>(8);
        info.put("key", path);
        info.put("owner", Thread.currentThread().getName());
        info.put("instance", Instance.getInstanceId());
        info.put("desc", "");
        info.put("createTime", System.currentTimeMillis());
        return JSON.toJSONString(info);
    }

    static DLockInfo info(String json, String storePath, long pttl, int waiting) {
        DLockInfo info = JSON.parseObject(json, DLockInfo.class);
        info.setStorePath(storePath);
        info.setPttl(pttl);
        info.setWaitingLocks(waiting);
        return info;
    }

    /**
     * Where the locks are kept.
     */
    interface LockStore {
        /** The handle of the taken lock, or null. */
        String tryLock(String account, String path);

        void release(String handle);

        Map<String, DLockInfo> getAllLockInfo(String account);

        void forceUnlock(String account, String path);

        void forceClear(String account, String path);

        Set<String> accounts();
    }

    private static final class ZooKeeperStore implements LockStore {
        private final CuratorFramework client = ZKFactory.getZKClient(System.getProperty("configUrl"));
        private final String root = ZKFactory.getZkRootPath(System.getProperty("configUrl")) + "dlock";

        private String lockNode(String account, String path) {
            try {
                return root + "/" + account + "/" + URLEncoder.encode(path, "UTF-8");
            } catch (java.io.UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private List<String> contenders(String lockNode) throws Exception {
            List<String> children = new ArrayList<>(client.getChildren().forPath(lockNode));
            Collections.sort(children);
            return children;
        }

        @Override
        public String tryLock(String account, String path) {
            try {
                String lockNode = lockNode(account, path);
                String mine = client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL_SEQUENTIAL)
                        .forPath(lockNode + "/lock-", holder(path).getBytes(StandardCharsets.UTF_8));
                if (mine.endsWith("/" + contenders(lockNode).get(0))) {
                    return mine;
                }
                client.delete().forPath(mine);
                return null;
            } catch (Exception e) {
                throw new IllegalStateException("tryLock " + path + " failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void release(String handle) {
            try {
                client.delete().forPath(handle);
            } catch (KeeperException.NoNodeException gone) {
                // taken away by force
            } catch (Exception e) {
                throw new IllegalStateException("unlock failed: " + e.getMessage(), e);
            }
        }

        @Override
        public Map<String, DLockInfo> getAllLockInfo(String account) {
            Map<String, DLockInfo> locks = new HashMap<>();
            try {
                String accountNode = root + "/" + account;
                if (client.checkExists().forPath(accountNode) == null) {
                    return locks;
                }
                for (String encoded : client.getChildren().forPath(accountNode)) {
                    String lockNode = accountNode + "/" + encoded;
                    List<String> contenders = contenders(lockNode);
                    if (!contenders.isEmpty()) {
                        String holderNode = lockNode + "/" + contenders.get(0);
                        locks.put(URLDecoder.decode(encoded, "UTF-8"), info(new String(client.getData().forPath(holderNode), StandardCharsets.UTF_8),
                                holderNode, -1, contenders.size() - 1));
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Reading the locks failed: " + e.getMessage(), e);
            }
            return locks;
        }

        @Override
        public void forceUnlock(String account, String path) {
            try {
                List<String> contenders = contenders(lockNode(account, path));
                if (!contenders.isEmpty()) {
                    release(lockNode(account, path) + "/" + contenders.get(0));
                }
            } catch (KeeperException.NoNodeException gone) {
                // no such lock
            } catch (Exception e) {
                throw new IllegalStateException("forceUnlock " + path + " failed: " + e.getMessage(), e);
            }
        }

        @Override
        public void forceClear(String account, String path) {
            try {
                client.delete().deletingChildrenIfNeeded().forPath(lockNode(account, path));
            } catch (KeeperException.NoNodeException gone) {
                // no such lock
            } catch (Exception e) {
                throw new IllegalStateException("forceClear " + path + " failed: " + e.getMessage(), e);
            }
        }

        @Override
        public Set<String> accounts() {
            try {
                return client.checkExists().forPath(root) == null ? new LinkedHashSet<>() : new LinkedHashSet<>(client.getChildren().forPath(root));
            } catch (Exception e) {
                throw new IllegalStateException("Reading the lock accounts failed: " + e.getMessage(), e);
            }
        }
    }

    private static final class RedisStore implements LockStore {
        private static Jedis jedis() {
            return RedisFactory.getPool(System.getProperty("redis.serversForCache", "127.0.0.1:6379")).getResource();
        }

        private static String key(String account, String path) {
            return "dlock:" + account + ":" + path;
        }

        @Override
        public String tryLock(String account, String path) {
            try (Jedis jedis = jedis()) {
                String key = key(account, path);
                String ok = jedis.set(key, holder(path), SetParams.setParams().nx().px(Long.getLong("DLock.redis.ttl", 30000L)));
                return "OK".equals(ok) ? key : null;
            }
        }

        @Override
        public void release(String handle) {
            try (Jedis jedis = jedis()) {
                jedis.del(handle);
            }
        }

        @Override
        public Map<String, DLockInfo> getAllLockInfo(String account) {
            Map<String, DLockInfo> locks = new HashMap<>();
            String prefix = key(account, "");
            try (Jedis jedis = jedis()) {
                for (String key : scan(jedis, prefix + "*")) {
                    String json = jedis.get(key);
                    if (json != null) {
                        locks.put(key.substring(prefix.length()), info(json, key, jedis.pttl(key), 0));
                    }
                }
            }
            return locks;
        }

        @Override
        public void forceUnlock(String account, String path) {
            release(key(account, path));
        }

        @Override
        public void forceClear(String account, String path) {
            release(key(account, path));
        }

        @Override
        public Set<String> accounts() {
            Set<String> accounts = new LinkedHashSet<>();
            try (Jedis jedis = jedis()) {
                for (String key : scan(jedis, "dlock:*")) {
                    accounts.add(key.split(":")[1]);
                }
            }
            return accounts;
        }

        private static List<String> scan(Jedis jedis, String pattern) {
            List<String> keys = new ArrayList<>();
            String cursor = ScanParams.SCAN_POINTER_START;
            do {
                ScanResult<String> page = jedis.scan(cursor, new ScanParams().match(pattern).count(500));
                keys.addAll(page.getResult());
                cursor = page.getCursor();
            } while (!ScanParams.SCAN_POINTER_START.equals(cursor));
            return keys;
        }
    }
}
