package kd.bos.mservice.monitor.lang;

import java.text.MessageFormat;

/**
 * Stand-in for the host's kd.bos.mservice.monitor.lang.LangRes: the host translates by key; no
 * translations are shipped here, so the default text is used, with {0}, {1}, ... filled in.
 */
public class LangRes {

    public static String get(String key, String defaultText, Object... args) {
        if (args == null || args.length == 0) {
            return defaultText;
        }
        return new MessageFormat(defaultText, LangContext.getLocale()).format(args);
    }
}
