/*
 * Runs tasks at a fixed rate on a shared pool of two daemon threads. Each task is wrapped so that
 * any Throwable is caught and logged. Without the wrapper, scheduleAtFixedRate would cancel every
 * later run of a task once it threw.
 */
package kd.bos.eye.api.oplog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Runs the monitor's periodic tasks; a failing run is logged and the task runs again next period.
 */
public class OpLogTaskService {
    private static final Log log = LogFactory.getLog(OpLogTaskService.class);

    /**
     * Two threads let one long task run while another is due. Daemon threads never keep the JVM
     * from exiting.
     */
    private static final ScheduledExecutorService SCHEDULER = Executors.newScheduledThreadPool(2, r -> {
        Thread thread = new Thread(r, "eye-schedule-work");
        thread.setDaemon(true);
        return thread;
    });

    public static void registScheduleWork(Runnable task, int initialDelay, long period, TimeUnit unit) {
        SCHEDULER.scheduleAtFixedRate(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                // Names the Runnable's class, which for a lambda or a method reference is a
                // generated name.
                log.error("Schedule work " + task.getClass().getName() + " failed", e);
            }
        }, initialDelay, period, unit);
    }
}
