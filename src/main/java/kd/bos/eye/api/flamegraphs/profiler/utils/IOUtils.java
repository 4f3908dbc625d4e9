/*
 * Two stream helpers used by the flame-graph code: a buffered copy that leaves both streams open,
 * and a close that swallows IOException.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Copies everything of in to out; neither is closed.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        // Reads in 8 KB chunks until read returns -1. A 20000-byte stream is copied as 8192, 8192
        // and 3616 bytes, and 20000 is returned.
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Closes quietly; null is allowed.
     */
    public static void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
                // nothing to do
            }
        }
    }
}
