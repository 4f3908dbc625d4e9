package kd.bos.mservice.monitor.lang;

import java.io.InputStream;

/**
 * Stand-in for the host's kd.bos.mservice.monitor.lang.LangResourceStreamFactory: a classpath
 * resource in the language of the request (LangContext): "name_&lt;language&gt;.ext" when there is
 * one, else the resource itself; null when neither exists.
 */
public class LangResourceStreamFactory {

    public static InputStream getResourceStream(ClassLoader classLoader, String name) {
        int dot = name.lastIndexOf('.');
        String language = LangContext.getLocale().getLanguage();
        if (!language.isEmpty()) {
            String localized = dot < 0 ? name + "_" + language : name.substring(0, dot) + "_" + language + name.substring(dot);
            InputStream in = classLoader.getResourceAsStream(localized);
            if (in != null) {
                return in;
            }
        }
        return classLoader.getResourceAsStream(name);
    }
}
