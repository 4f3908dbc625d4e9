/*
 * Fills numbered placeholders in a template with string arguments.
 */
package kd.bos.eye.util;

public class StringFormatUtils {

    /**
     * Replaces each "@%i%" in the template with args[i].
     */
    public static String format(String template, String... args) {
        String result = template;
        for (int i = 0; i < args.length; i++) {
            // Replacement runs in index order, so text inserted earlier can be replaced again; a
            // null argument becomes "null".
            result = result.replace("@%" + i + "%", String.valueOf(args[i]));
        }
        return result;
    }
}
