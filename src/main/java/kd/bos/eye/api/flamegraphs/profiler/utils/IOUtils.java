package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers.
 */
public class IOUtils {

    /**
     * Copies the rest of the input to the output, leaving both open.
     *
     * @return the number of bytes copied
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        long count = 0;
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
