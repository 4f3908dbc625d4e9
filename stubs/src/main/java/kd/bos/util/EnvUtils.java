package kd.bos.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the host's kd.bos.util.EnvUtils.
 */
public class EnvUtils {

    public static boolean isRunningInsideContainer() {
        if (new File("/.dockerenv").exists()) {
            return true;
        }
        try {
            String cgroup = new String(Files.readAllBytes(Paths.get("/proc/1/cgroup")), StandardCharsets.UTF_8);
            return cgroup.contains("docker") || cgroup.contains("kubepods");
        } catch (IOException e) {
            return false;
        }
    }
}
