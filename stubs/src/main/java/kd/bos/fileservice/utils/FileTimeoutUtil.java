package kd.bos.fileservice.utils;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's kd.bos.fileservice.utils.FileTimeoutUtil: deletes a temporary local
 * file after a delay.
 */
public class FileTimeoutUtil {
    private static final ScheduledExecutorService REMOVER = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "file-timeout-remover");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * @param afterRemove run once the file is gone; may be null
     */
    public static void removeFile(String path, Runnable afterRemove, long delayMillis) {
        REMOVER.schedule(() -> {
            new File(path).delete();
            if (afterRemove != null) {
                afterRemove.run();
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }
}
