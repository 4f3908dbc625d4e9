package kd.bos.eye.api.flamegraphs.profiler;

import java.io.IOException;

/**
 * The async-profiler of this JVM. Its native library binds its entry points to
 * one.profiler.AsyncProfiler, so the calls are handed to that class.
 */
public class AsyncProfiler {
    private final one.profiler.AsyncProfiler profiler;

    private AsyncProfiler(one.profiler.AsyncProfiler profiler) {
        this.profiler = profiler;
    }

    /**
     * The profiler, loading the native library at libPath on first use.
     */
    public static AsyncProfiler getInstance(String libPath) {
        return new AsyncProfiler(one.profiler.AsyncProfiler.getInstance(libPath));
    }

    /**
     * Runs a profiler command (start, stop, status ...) and returns its reply.
     */
    public String execute(String command) throws IOException {
        return profiler.execute(command);
    }
}
