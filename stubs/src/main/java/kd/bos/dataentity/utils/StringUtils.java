package kd.bos.dataentity.utils;

/**
 * Stand-in for the host's kd.bos.dataentity.utils.StringUtils.
 */
public class StringUtils {

    public static String trimToNull(String s) {
        return kd.bos.util.StringUtils.trimToNull(s);
    }
}
