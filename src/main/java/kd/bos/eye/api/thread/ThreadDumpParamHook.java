package kd.bos.eye.api.thread;

import java.util.Collections;
import java.util.Map;

import kd.bos.eye.config.custom.ConfigInfo;
import kd.bos.eye.config.custom.ConfigModule;
import kd.bos.eye.config.custom.DefaultConfig;
import kd.bos.eye.config.service.EyeConfigService;

/**
 * Keeps the thread-dump settings (config module THREAD_DUMP) of the config centre, following
 * their changes.
 */
public class ThreadDumpParamHook {
    private static volatile Map<String, String> values = Collections.emptyMap();

    public static void registerHook() {
        new EyeConfigService(ConfigModule.THREAD_DUMP.name()).watch(config -> values = config);
    }

    /**
     * The key's value in the config centre, else its default; null for a key of neither.
     */
    public static String getValue(String key) {
        String value = values.get(key);
        if (value != null) {
            return value;
        }
        for (ConfigInfo info : DefaultConfig.DEFAULT_CONFIG_LIST) {
            if (info.getModule() == ConfigModule.THREAD_DUMP && info.getKey().equals(key)) {
                return info.getValue();
            }
        }
        return null;
    }
}
