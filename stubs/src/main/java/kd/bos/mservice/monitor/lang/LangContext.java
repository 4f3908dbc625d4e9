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
        Locale locale = LangUtil.fromCookieOrHeader(exchange);
        LOCALE.set(locale == null ? Locale.getDefault() : locale);
    }

    public static Locale getLocale() {
        return LOCALE.get();
    }
}
