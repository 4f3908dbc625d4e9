package kd.bos.util;

import java.security.SecureRandom;

/**
 * Stand-in for the host's kd.bos.util.StringUtils: plain string helpers.
 */
public class StringUtils {

    private static final String WORD_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * True for null and for the text "null".
     */
    public static boolean isNull(String s) {
        return s == null || "null".equals(s);
    }

    public static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    /**
     * A secure random word of letters and digits.
     */
    public static String randomWord(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(WORD_CHARS.charAt(RANDOM.nextInt(WORD_CHARS.length())));
        }
        return sb.toString();
    }
}
