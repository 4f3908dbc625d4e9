package kd.bos.eye.api.flamegraphs.profiler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.eye.api.flamegraphs.Event;
import kd.bos.eye.api.flamegraphs.FlameGraphsMsg;
import kd.bos.eye.api.flamegraphs.Status;
import kd.bos.eye.api.flamegraphs.cache.FlameGraphsCache;
import kd.bos.eye.api.flamegraphs.profiler.utils.IOUtils;
import kd.bos.eye.api.flamegraphs.profiler.utils.OSUtils;
import kd.bos.eye.api.flamegraphs.vo.FlameGraphVO;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.bos.util.FileUtils;
import kd.bos.util.StringUtils;

import one.profiler.AsyncProfiler;

import org.apache.commons.io.FilenameUtils;

/**
 * MyAsyncProfiler
 * description: Generate flame graphs。
 **/
public class MyAsyncProfiler {
    /**
     * Extension of the temporary output file that the profiler writes on stop.
     */
    public static final String FILE_SUFFIX = ".html";
    /**
     * Set once by profilerInstance() after the native library has been extracted, then reused by
     * every later call.
     */
    private static AsyncProfiler profiler = null;
    private static ThreadPool threadPool = ThreadPools.newCachedThreadPool("FlameGraphs-Thread", 3, 10);
    private static Log log = LogFactory.getLog(MyAsyncProfiler.class);

    /**
     * Generate a firegraph and return the unique id of the firegraph. If threads is true, the generated firegraph will contain thread information.
     * @param sampleTimeSeconds Sampling time(s)
     * @param events Configure sample events, for example, cpu/alloc/lock..., parameters were defined in: kd.bos.eye.api.flamegraphs.Event, support multiple.
     * @return id Which is used to get the firegraph
     */
    public static String execute(int sampleTimeSeconds, List<Event> events) {
        // Defaults to including thread information in the graph.
        return execute(sampleTimeSeconds, events, true);
    }

    /**
     * Generate a firegraph and return the unique id of the firegraph.
     * @param flameGraphVO Sampling time, event and thread option of the firegraph
     * @return id Which is used to get the firegraph
     */
    public static String execute(FlameGraphVO flameGraphVO){
        // The sample time is a string here, so a non-numeric value throws NumberFormatException
        // before any task is queued. Only one event is profiled on this path.
        return execute(Integer.parseInt(flameGraphVO.getSampleTimeSeconds()), Collections.singletonList(Event.getValueOf(flameGraphVO.getEvent())), flameGraphVO.isThreads());
    }

    /**
     *
     * @param sampleTimeSeconds Sampling time(s)
     * @param events Configure sample events, for example, cpu/alloc/lock..., parameters were defined in: kd.bos.eye.api.flamegraphs.Event, support multiple.
     * @param threads Controls whether the generated graph shows thread information.
     * @return id Which is used to get the firegraph
     */
    static String execute(final int sampleTimeSeconds, final List<Event> events, final boolean threads){
        // The id is also the base name of the temporary output file, so one id maps to one file.
        final String id = createId();
        // READY is cached before the task is queued, so a caller can poll the id as soon as it is
        // returned.
        FlameGraphsCache.cacheMsg(id, new FlameGraphsMsg(Status.READY, "READY"));
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A second request on this node fails in the task. The catch below then caches
                    // the error under the new id.
                    if(isRunning()){
                        throw new KDException(BosErrorCode.bOS, "The current node is generating a flame graphs, cannot be repeated!");
                    }
                    FlameGraphsMsg flameGraphsMsg = startCollect(id, events, threads);
                    // On a failed start, startCollect has already cached the ERROR message, so the
                    // sleep and stop are skipped.
                    if(Status.RUNNING == flameGraphsMsg.getStatus()){
                        // This is an int product, so sampleTimeSeconds must stay at or below
                        // 2,147,483 to avoid overflow.
                        Thread.sleep(sampleTimeSeconds * 1000);
                        stopCollect(id, events, threads);
                    }
                } catch (Throwable e) {
                    // Any failure, including the busy-node check, is reported through the cache
                    // under this id.
                    FlameGraphsCache.cacheMsg(id, new FlameGraphsMsg(Status.ERROR, e.getMessage()));
                    log.error(e);
                } finally {
                    // Runs on every path. stopCollect closes its stream on return, so the file has
                    // already been copied by this point.
                    delete(getTmpFilePath(id));
                }
            }
        });
        return id;
    }

    /**
     * Matches the text of the profiler's status reply, not a status code.
     */
    private static boolean isRunning() throws IOException {
        AsyncProfiler asyncProfiler = profilerInstance();

        String msg;
        msg = asyncProfiler.execute("status");

        if(StringUtils.isNotEmpty(msg) && msg.contains("Profiling is running")){
            return true;
        }
        return false;
    }

    /**
     * Stops the flame graph and copies the flame graph file to the cache. If the flame graph fails, the error information is cached.
     * @param id Id of the flame graph
     * @param events Sample events
     * @param threads Whether thread information is shown
     * @return Result message of the stop command
     * @throws IOException
     */
    private static FlameGraphsMsg stopCollect(String id, List<Event> events, boolean threads) throws IOException {
        // Copies the profiler output into the cache and records OK or ERROR under the id. The
        // stream is closed even if caching throws.
        InputStream inputStream = null;
        try {
            StringBuilder stopCommand = new StringBuilder();
            // Only the stop command carries file=, so the graph is written out when profiling
            // stops.
            stopCommand.append("stop").append(getCommandSuffix(id, events, true, threads));
            //build profiler instance
            AsyncProfiler asyncProfiler = profilerInstance();
            String msg = asyncProfiler.execute(stopCommand.toString());
            FlameGraphsMsg flameGraphsMsg = null;
            if(msg.startsWith("OK")){
                // This is null if the file does not exist or cannot be opened.
                inputStream = getInputStream(getTmpFilePath(id));
                String cacheFileUrl = FlameGraphsCache.cacheInputStream(id, inputStream);
                StringBuilder stringBuilder = new StringBuilder(msg);
                // Example result: "OK..." becomes "OK...,cacheFileUrl=<url>".
                stringBuilder.append(",cacheFileUrl=").append(cacheFileUrl);
                flameGraphsMsg = new FlameGraphsMsg(Status.OK, stringBuilder.toString());
            } else {
                flameGraphsMsg = new FlameGraphsMsg(Status.ERROR, msg);
            }
            FlameGraphsCache.cacheMsg(id, flameGraphsMsg);
            return flameGraphsMsg;
        } finally {
            if(inputStream != null) {
                inputStream.close();
            }
        }
    }

    /**
     * Success is recognised only by the text "Profiling started" in the reply. Any other reply is
     * cached as ERROR.
     */
    private static FlameGraphsMsg startCollect(String id, List<Event> events, boolean threads) throws IOException {
        StringBuilder startCommand = new StringBuilder();
        startCommand.append("start").append(getCommandSuffix(id, events, false, threads));
        //build profiler instance
        AsyncProfiler asyncProfiler = profilerInstance();
        String msg = asyncProfiler.execute(startCommand.toString());
        FlameGraphsMsg flameGraphsMsg = null;
        if(msg.contains("Profiling started")){
            flameGraphsMsg = new FlameGraphsMsg(Status.RUNNING, msg);
        } else {
            flameGraphsMsg = new FlameGraphsMsg(Status.ERROR, msg);
        }
        FlameGraphsCache.cacheMsg(id, flameGraphsMsg);
        return flameGraphsMsg;
    }

    /**
     * Returns null when the file is absent or opening it fails. Opening failures are logged, not
     * thrown.
     */
    private static InputStream getInputStream(String fileUrl){
        fileUrl = FileUtils.checkFileUrl(fileUrl);
        File file = new File(FilenameUtils.normalize(fileUrl));
        if(file.exists()){
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
            } catch (FileNotFoundException e) {
                log.error(e.getMessage());
            }
            return fis;
        }
        return null;
    }

    /**
     * A file that is already absent counts as deleted.
     */
    private static boolean delete(String fileUrl) {
        File file = new File(FilenameUtils.normalize(fileUrl));
        if(file.exists()){
            return file.delete();
        }
        return true;
    }

    /**
     * Example: one event whose toString() is cpu, withFile and threads both true, gives
     * ",event=cpu,file=/tmp/FlameGraphs-<uuid>.html,interval=10000000,framebuf=1000000,threads".
     * Each event is followed by a comma.
     */
    private static String getCommandSuffix(String id, List<Event> events, boolean withFile, boolean threads) {
        StringBuilder commandSuffix = new StringBuilder();
        commandSuffix.append(",event=");
        //Multi-Event support.
        for(Event event : events){
            commandSuffix.append(event.toString()).append(",");
        }
        if(withFile){
            commandSuffix.append("file=").append(getTmpFilePath(id));
        }
        commandSuffix.append(",interval=10000000,framebuf=1000000");
        if(threads){
            commandSuffix.append(",threads");
        }
        return commandSuffix.toString();
    }

    /**
     * A slash is appended only when java.io.tmpdir lacks one. Example: "/tmp" gives
     * "/tmp/<id>.html".
     */
    private static String getTmpFilePath(String id){
        StringBuilder tmpFilePath = new StringBuilder();
        String javaTmpDir = System.getProperty("java.io.tmpdir");
        tmpFilePath.append(javaTmpDir);
        if(!javaTmpDir.endsWith("/")){
            tmpFilePath.append("/");
        }
        tmpFilePath.append(id).append(FILE_SUFFIX);
        return tmpFilePath.toString();
    }

    private static String createId() {
        return "FlameGraphs-" + UUID.randomUUID().toString();
    }

    /**
     * Loads the packaged async-profiler native library for the current OS.
     * @return AsyncProfiler
     */
    private static AsyncProfiler profilerInstance() {
        // The OS check runs before the cached instance is returned, so unsupported systems fail on
        // every call.
        boolean isLinux = OSUtils.isLinux();
        boolean isMac = OSUtils.isMac();
        if (!(isLinux || isMac)) {
            throw new KDException(BosErrorCode.bOS, "Current OS do not support AsyncProfiler, Only support Linux/Mac.");
        }
        if (profiler != null) {
            return profiler;
        }
        String libPath = null;
        if (isMac) {
            libPath = "async-profiler/libasyncProfiler-mac.dylib";
        }
        if(isLinux){
            libPath = "async-profiler/libasyncProfiler-linux-x64.so";
            // Linux defaults to the x64 library and switches only on arm64.
            if (OSUtils.isArm64()) {
                libPath = "async-profiler/libasyncProfiler-linux-arm64.so";
            }
        }

        // Extract library to a temp file
        FileOutputStream tmpLibOutputStream = null;
        InputStream libInputStream = null;
        try {
            // getInstance takes a file path, so the packaged library is copied out of the
            // classpath into a new temp file first.
            File tmpLibFile = File.createTempFile("ArthasJniLibrary",null);
            tmpLibOutputStream = new FileOutputStream(tmpLibFile);
            libInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(libPath);
            IOUtils.copy(libInputStream, tmpLibOutputStream);
            libPath = tmpLibFile.getAbsolutePath();
        } catch (Throwable e) {
            throw new KDException(BosErrorCode.bOS, "try to copy lib error! libPath=" + libPath, e);
        } finally {
            IOUtils.close(libInputStream);
            IOUtils.close(tmpLibOutputStream);
        }
        // Load library
        profiler = AsyncProfiler.getInstance(libPath);
        return profiler;
    }
}
