/*
 * Turns stored dashboard texts into the request's language. Each language's map is read once from
 * the classpath on first use, keyed by the language code of LangContext's locale, and kept in a
 * shared cache. translate swaps a whole text for its entry, translateAll rewrites every known text
 * inside a larger string, and isNeedTranslate lets callers skip both when there is nothing to do.
 */
package kd.bos.eye.api.dashboard.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.monitor.lang.LangContext;

/**
 * Translates the texts of the seeded dashboards (written in Chinese) into the language of the
 * request. The translations of a language are the classpath file lang/dashboard_&lt;language&gt;.properties
 * (UTF-8, Chinese text = translated text); a language without such a file is shown as stored.
 */
public class DashboardLangResBundle {

    private static final Log log = LogFactory.getLog(DashboardLangResBundle.class);

    /**
     * Cache from language code to its translations, filled lazily by bundle(). A language whose
     * file is missing or unreadable is cached as an empty map, so its file is never read again.
     */
    private static final Map<String, Map<String, String>> BUNDLES = new ConcurrentHashMap<>();

    /**
     * True when the request's language is not Chinese and has translations.
     */
    public static boolean isNeedTranslate() {
        Locale locale = LangContext.getLocale();
        // The check short-circuits, so for Chinese the bundle is never loaded.
        return !Locale.CHINESE.getLanguage().equals(locale.getLanguage()) && !bundle().isEmpty();
    }

    /**
     * The translation of a whole text, or the text itself when it has none.
     */
    public static String translate(String text) {
        if (text == null) {
            return null;
        }
        return bundle().getOrDefault(text, text);
    }

    /**
     * The text (e.g. a layout's JSON) with every translated text in it replaced, longest first.
     */
    public static String translateAll(String text) {
        if (text == null) {
            return null;
        }
        Map<String, String> bundle = bundle();
        List<String> keys = new ArrayList<>(bundle.keySet());
        // Longest keys go first so that a text containing a shorter key is replaced whole: with
        // keys "AB" and "A", "AB" is replaced before "A" can split it.
        keys.sort(Comparator.comparingInt(String::length).reversed());
        String result = text;
        for (String key : keys) {
            result = result.replace(key, bundle.get(key));
        }
        return result;
    }

    private static Map<String, String> bundle() {
        String language = LangContext.getLocale().getLanguage();
        return BUNDLES.computeIfAbsent(language, DashboardLangResBundle::load);
    }

    private static Map<String, String> load(String language) {
        Map<String, String> texts = new ConcurrentHashMap<>();
        String name = "lang/dashboard_" + language + ".properties";
        try (InputStream in = DashboardLangResBundle.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null) {
                Properties properties = new Properties();
                // The explicit UTF-8 reader is needed because Properties.load on a bare
                // InputStream reads ISO-8859-1.
                properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                properties.stringPropertyNames().forEach(key -> texts.put(key, properties.getProperty(key)));
            }
        } catch (IOException e) {
            log.error("Reading the dashboard translations " + name + " failed", e);
        }
        return texts;
    }
}
