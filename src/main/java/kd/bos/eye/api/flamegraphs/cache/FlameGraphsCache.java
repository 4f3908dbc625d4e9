/*
 * Keeps flame-graph jobs in two places: job states in memory keyed by id, and graph contents as
 * files in a temp folder. States are lost on restart, while files stay until removeBefore deletes
 * them. The two maps are static and concurrent and share the job id as key. Handler threads, the
 * profiler and the clean-up task can therefore use them at once. Files expire by modification
 * time, states by the time they were first recorded.
 */
package kd.bos.eye.api.flamegraphs.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.profiler.MyAsyncProfiler;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.util.FileUtils;

/**
 * The flame graphs of this node: the state of each job by id, and the finished graphs as files of
 * the folder FlameGraphs under java.io.tmpdir, named by the job id.
 */
public class FlameGraphsCache {
    /**
     * Latest state per job id; each cacheMsg call replaces the previous one.
     */
    private static final Map<String, FlameGraphsMsg> MSG_MAP = new ConcurrentHashMap<>();
    /** When each job was first recorded, so that its state expires with its graph. */
    private static final Map<String, Long> TIME_MAP = new ConcurrentHashMap<>();

    public static void cacheMsg(String id, FlameGraphsMsg msg) {
        // putIfAbsent keeps the first time, so later state updates of the same job do not push
        // back its expiry.
        TIME_MAP.putIfAbsent(id, System.currentTimeMillis());
        MSG_MAP.put(id, msg);
    }

    /**
     * The state of a job, or null when the id is unknown here.
     */
    public static FlameGraphsMsg getMsg(String id) {
        return MSG_MAP.get(id);
    }

    /**
     * Stores the graph of a job and returns its file name in the store.
     */
    public static String cacheInputStream(String id, InputStream in) throws IOException {
        File file = getFile(id);
        // mkdirs creates the folder on first use and leaves an existing one as it is.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // Only out is closed here; the caller still owns and closes in.
            IOUtils.copy(in, out);
        }
        return file.getName();
    }

    /**
     * The stored graph of a job, or null when there is none.
     */
    public static InputStream getInputStream(String id) throws IOException {
        File file = getFile(id);
        // A missing file yields null, which FlameGraphHandler turns into a not-found reply. A
        // returned stream must be closed by the caller.
        return file.isFile() ? new FileInputStream(file) : null;
    }

    /**
     * Deletes the graphs stored before the given time, and forgets the jobs begun before it.
     *
     * @return the number of graphs deleted
     */
    public static int removeBefore(long time) {
        int removed = 0;
        // Only files with the profiler's suffix are looked at, so other files in the folder are
        // never deleted. listFiles gives null while the folder does not exist yet.
        File[] files = getDir().listFiles((dir, name) -> name.endsWith(MyAsyncProfiler.FILE_SUFFIX));
        if (files != null) {
            for (File file : files) {
                // A file counts only when delete succeeds, so the result can be lower than the
                // number of old files.
                if (file.lastModified() < time && file.delete()) {
                    removed++;
                }
            }
        }
        // An explicit iterator lets entries be removed during the loop. A job recorded before the
        // cut loses its state even if its file is newer.
        for (Iterator<Map.Entry<String, Long>> it = TIME_MAP.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Long> entry = it.next();
            if (entry.getValue() < time) {
                MSG_MAP.remove(entry.getKey());
                it.remove();
            }
        }
        return removed;
    }

    private static File getFile(String id) {
        return new File(getDir(), FileUtils.checkFileUrl(id + MyAsyncProfiler.FILE_SUFFIX));
    }

    private static File getDir() {
        return new File(System.getProperty("java.io.tmpdir"), "FlameGraphs");
    }
}
