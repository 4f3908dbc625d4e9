package kd.bos.mservice.monitor.lang;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;

/**
 * Stand-in for the host's kd.bos.mservice.monitor.lang.LangUtil: the language a request asks for.
 */
public class LangUtil {

    /**
     * The language of the query parameter or cookie "monitor_language", else of the
     * Accept-Language header; null when the request names none.
     */
    public static Locale tryGetLocal(HttpExchange exchange) {
        String lang = null;
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.startsWith("monitor_language=")) {
                    lang = pair.substring("monitor_language=".length());
                }
            }
        }
        return lang == null ? fromCookieOrHeader(exchange) : toLocale(lang);
    }

    /**
     * The language of the cookie "monitor_language", else of the Accept-Language header; null
     * when the request names none.
     */
    static Locale fromCookieOrHeader(HttpExchange exchange) {
        String lang = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv.length == 2 && "monitor_language".equals(kv[0])) {
                    lang = kv[1];
                }
            }
        }
        if (lang == null) {
            String accept = exchange.getRequestHeaders().getFirst("Accept-Language");
            lang = accept == null ? null : accept.split("[,;]")[0].trim();
        }
        return toLocale(lang);
    }

    private static Locale toLocale(String lang) {
        return lang == null || lang.isEmpty() ? null : Locale.forLanguageTag(lang.replace('_', '-'));
    }
}
