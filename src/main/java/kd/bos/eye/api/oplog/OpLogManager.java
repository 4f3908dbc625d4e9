/*
 * Separates logging from the database. offerOpLog only adds to a bounded queue. A daemon thread
 * started when the class loads takes entries one at a time and inserts them when the monitor DB is
 * configured. The same static block schedules removeExpired to run a minute after loading and then
 * once a day.
 */
package kd.bos.eye.api.oplog;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.government.metadata.MetadataFactory;
import kd.bos.government.metadata.db.DBHelper;
import kd.bos.government.metadata.db.DBRequest;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * The operation log: entries are queued and written to T_MONITOR_OPLOG by one writer thread;
 * entries older than monitor.oplog.save.days (30) are removed daily.
 */
public class OpLogManager {
    private static final Log log = LogFactory.getLog(OpLogManager.class);

    private static final OpLogger LOGGER = new OpLoggerImpl();
    /**
     * Bounded at 10000 entries, so a stalled database cannot grow memory without limit; once full,
     * new entries are dropped.
     */
    private static final BlockingQueue<OpLogEntity> QUEUE = new LinkedBlockingQueue<>(10000);

    static {
        Thread writer = new Thread(OpLogManager::writeLoop, "eye-oplog-writer");
        // A daemon never keeps the JVM alive, so entries still queued at exit are lost.
        writer.setDaemon(true);
        writer.start();
        // First run after 60 seconds, then every 86400 seconds.
        OpLogTaskService.registScheduleWork(OpLogManager::removeExpired, 60, TimeUnit.DAYS.toSeconds(1), TimeUnit.SECONDS);
    }

    public static OpLogger getLogger() {
        return LOGGER;
    }

    public static void offerOpLog(OpLogEntity entity) {
        // offer doesn't block, so a full queue never stalls the calling request thread; the entry
        // is lost with a warning instead.
        if (!QUEUE.offer(entity)) {
            log.warn("Op log queue is full, entry dropped: " + entity.getOpObject());
        }
    }

    private static void writeLoop() {
        while (true) {
            try {
                // Blocks until an entry arrives.
                OpLogEntity entity = QUEUE.take();
                // Without a configured DB the entry is still taken and then discarded, so the
                // queue doesn't fill while the DB is unset.
                if (DBHelper.dbIsConfigured()) {
                    DBRequest request = new DBRequest();
                    request.setInsertRequest(new DBRequest.InsertRequest("insert into T_MONITOR_OPLOG "
                            + "(fid, fusername, foptime, fclientip, foptype, fopobject, fdescription) values (?, ?, ?, ?, ?, ?, ?)",
                            Arrays.asList(entity.getId(), entity.getUserName(), entity.getOpTime(), entity.getClientIp(),
                                    entity.getOpType(), entity.getOpObject(), entity.getDescription())));
                    MetadataFactory.getStatement().executeInsert(request);
                }
            } catch (InterruptedException e) {
                // Interruption ends the writer for good. Later entries queue until the limit and
                // are then dropped.
                return;
            } catch (Exception e) {
                // Any other failure loses only this entry, and the loop goes on.
                log.error("Writing an op log failed", e);
            }
        }
    }

    private static void removeExpired() {
        if (DBHelper.dbIsConfigured()) {
            // Read on every run, so a changed setting applies at the next daily pass. A
            // non-numeric value throws, and OpLogTaskService logs it.
            int days = Integer.parseInt(ConfigDbHelper.getValueByKey("monitor.oplog.save.days", "30"));
            DBRequest request = new DBRequest();
            // Rows whose foptime is older than now minus the set number of days are deleted; with
            // 30, anything logged more than 30 days before this run goes.
            request.setDeleteRequest(new DBRequest.DeleteRequest("delete from T_MONITOR_OPLOG where foptime < ?",
                    Collections.singletonList(Timestamp.valueOf(LocalDateTime.now().minusDays(days)))));
            MetadataFactory.getStatement().executeDelete(request);
        }
    }
}
