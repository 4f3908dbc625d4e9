package kd.bos.bundle;

/**
 * Stand-in for the host's kd.bos.bundle.Resources: the host translates by project and key; no
 * translations are shipped here, so the default text is used, with %1$s, %2$s, ... filled in.
 */
public class Resources {

    public static String get(String project, String key, String defaultText, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return String.format(defaultText, args);
    }
}
