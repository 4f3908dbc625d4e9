/*
 * Each lookup goes first to the eye's stored config and passes the JVM system property as the
 * fallback, so the answer may be null when neither holds the key.
 */
package kd.bos.eye.api.thread.timeout.service;

import kd.bos.eye.config.custom.ConfigDbHelper;
import kd.bos.govern.timeout.ThreadTimeoutService;

/**
 * The host's thread-timeout settings as the eye keeps them: a setting stored in the eye's custom
 * config wins over the JVM's setting of that name.
 */
public class EyeThreadTimeoutService implements ThreadTimeoutService {

    @Override
    public String getConfig(String key) {
        return ConfigDbHelper.getValueByKey(key, System.getProperty(key));
    }
}
