/*
 * Answers platform questions by lower-casing os.name and os.arch with the root locale. An unset
 * property reads as empty and so matches nothing.
 */
package kd.bos.eye.api.flamegraphs.profiler.utils;

import java.util.Locale;

/**
 * The operating system and CPU of this JVM, from os.name and os.arch.
 */
public class OSUtils {

    public static boolean isLinux() {
        return osName().contains("linux");
    }

    public static boolean isMac() {
        // Matches names containing "mac" as well as names containing "darwin".
        return osName().contains("mac") || osName().contains("darwin");
    }

    public static boolean isArm64() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return "aarch64".equals(arch) || "arm64".equals(arch);
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }
}
