/*
 * Computes a cutoff of now minus the configured storage days and hands it to
 * FlameGraphsCache.removeBefore. It then logs how many graph files were deleted. The days setting
 * is a string, parsed again on each run.
 */
package kd.bos.eye.api.flamegraphs.task;

import java.util.concurrent.TimeUnit;

import kd.bos.eye.api.flamegraphs.FlameConfigHandler;
import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Daily clean-up: removes the flame graphs kept longer than the configured number of days.
 */
public class FlameGraphWork implements Runnable {
    private static final Log log = LogFactory.getLog(FlameGraphWork.class);

    @Override
    public void run() {
        // A setting of 7 gives a cutoff 604800000 ms before now. A non-numeric setting throws
        // NumberFormatException out of run.
        int days = Integer.parseInt(FlameConfigHandler.getFlameConfigVO().getMaxStoreDays());
        int removed = FlameGraphsCache.removeBefore(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
        log.info("FlameGraphWork removed " + removed + " flame graphs older than " + days + " days");
    }
}
