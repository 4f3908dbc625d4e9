package kd.bos.mservice.monitor.lang;

import com.sun.net.httpserver.HttpExchange;

import java.util.Locale;

/**
 * Stand-in for the host's kd.bos.mservice.monitor.lang.LangContext: the language of the request
 * being served on this thread, from the "monitor_language" cookie or the Accept-Language header.
 */
public class LangContext {
    private static final ThreadLocal<Locale> LOCALE = ThreadLocal.withInitial(Locale::getDefault);

    public static void setLangContext(HttpExchange exchange) {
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
            lang = accept == null ? null : accept.split("[,;]")[0];
        }
        LOCALE.set(lang == null || lang.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(lang.replace('_', '-')));
    }

    public static Locale getLocale() {
        return LOCALE.get();
    }
}
