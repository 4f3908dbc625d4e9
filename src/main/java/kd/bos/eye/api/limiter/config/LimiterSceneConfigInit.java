package kd.bos.eye.api.limiter.config;

import kd.bos.dlock.DLock;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;

/**
 * Seeds the limiter scene table once per start-up. The distributed lock, held until the seeding
 * job ends, keeps concurrent nodes from seeding at the same time.
 */
public class LimiterSceneConfigInit {

    private static final String LOCK_PATH = "/dlock/monitor/limiter/sceneConfigInit";

    private static Log log = LogFactory.getLog(LimiterSceneConfigInit.class);


    public static void initSceneConfig() {
        DLock dLock = null;
        try {
            // Without a configured database there is nowhere to write scenes, so seeding is
            // skipped.
            if (!DBHelper.dbIsConfigured()) {
                return;
            }
            dLock = DLock.create(LOCK_PATH);
            boolean isLock = dLock.tryLock();
            // Another node holds the lock, so this node submits nothing.
            if (!isLock) {
                return;
            }
            // Seeding runs on a one-off pool thread, so start-up does not wait for it; that thread
            // releases the lock when seeding ends.
            DLock seedLock = dLock;
            ThreadPools.executeOnce("LimiterSceneConfigInitThread", () -> {
                try {
                    doInit();
                } finally {
                    seedLock.unlock();
                }
            });
            dLock = null;
        } catch (Exception e) {
            log.error("LimiterSceneConfigInit init data error", e);
        } finally {
            if (dLock != null) {
                dLock.unlock();
            }
        }
    }

    /**
     * The JSON seed runs before the YAML seed. Both insert only missing scene codes, so on a
     * duplicate code the JSON entry wins.
     */
    private static void doInit() {
        try {
            SceneConfigDao.initSceneConfig();
            log.info("LimiterSceneConfigInit doInit SceneConfigDao.initSceneConfig() success!");
        } catch (Exception e) {
            log.error("LimiterSceneConfigInit doInit SceneConfigDao.initSceneConfig() error", e);
        }
        try {
            SceneConfigDao.initSceneConfigFromYaml();
            log.info("LimiterSceneConfigInit doInit SceneConfigDao.initSceneConfigFromYaml() success!");
        } catch (Exception e) {
            log.error("LimiterSceneConfigInit doInit SceneConfigDao.initSceneConfigFromYaml() error", e);
        }
    }
}
