package kd.bos.bundle;

/**
 * Stand-in for the host's kd.bos.bundle.BosRes: translated texts by bundle and key; no
 * translations are shipped here, so the default text is used.
 */
public class BosRes {

    public static String get(String bundle, String key, String defaultText) {
        return defaultText;
    }
}
