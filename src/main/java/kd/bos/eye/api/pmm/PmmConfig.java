/*
 * Each getter asks ConfigDbHelper on every call; this class keeps no copy of the values.
 */
package kd.bos.eye.api.pmm;

import kd.bos.eye.config.custom.ConfigDbHelper;

/**
 * The PMM server the console signs in to: its URL, user and password, kept in the custom config
 * store (monitor.pmm.url, monitor.pmm.user, monitor.pmm.password; empty when not set).
 */
public class PmmConfig {

    public static String getUrl() {
        return ConfigDbHelper.getValueByKey("monitor.pmm.url", "");
    }

    public static String getUser() {
        return ConfigDbHelper.getValueByKey("monitor.pmm.user", "");
    }

    /**
     * Returned as stored, with no decoding here.
     */
    public static String getPassword() {
        return ConfigDbHelper.getValueByKey("monitor.pmm.password", "");
    }
}
