/*
 * Fixed set of operating systems, each holding the lower-case display name that getDisplayName
 * returns.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * Operating systems told apart by AsyncProfilerConfig.
 */
public enum OsType {
    LINUX("linux"), MACOS("macos"), WINDOWS("windows");

    private final String displayName;

    OsType(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
