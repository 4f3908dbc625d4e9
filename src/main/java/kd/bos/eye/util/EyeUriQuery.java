/*
 * Splits a raw query on "&" and then on the first "=", decoding names and values as UTF-8. One bad
 * pair never fails the whole parse.
 */
package kd.bos.eye.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Parses a URI query into its parameters.
 */
public class EyeUriQuery {

    /**
     * "a=1&amp;b=x%20y" gives a -&gt; 1, b -&gt; "x y"; a name without "=" maps to "". A null or empty
     * query gives an empty map.
     */
    public static Map<String, String> toMap(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            // A repeated name keeps its last value, and "+" decodes to a space.
            params.put(decode(name), decode(value));
        }
        return params;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }
}
