package kd.bos.util;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Stand-in for the host's kd.bos.util.ConfigurationUtil: the host keeps its settings as system
 * properties; a watched setting is checked every second and its listeners are told each change.
 */
public class ConfigurationUtil {
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, String> LAST_VALUES = new ConcurrentHashMap<>();
    private static final String ABSENT = "\u0000";
    private static final Log LOG = LogFactory.getLog(ConfigurationUtil.class);
    private static ScheduledExecutorService watcher;

    public static synchronized void observeChange(String key, ConfigurationChangeListener listener) {
        LISTENERS.computeIfAbsent(key, k -> {
            LAST_VALUES.put(k, System.getProperty(k, ABSENT));
            return new CopyOnWriteArrayList<>();
        }).add(listener);
        if (watcher == null) {
            watcher = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread thread = new Thread(r, "configuration-watcher");
                thread.setDaemon(true);
                return thread;
            });
            watcher.scheduleWithFixedDelay(ConfigurationUtil::checkChanges, 1, 1, TimeUnit.SECONDS);
        }
    }

    private static void checkChanges() {
        for (Map.Entry<String, List<ConfigurationChangeListener>> entry : LISTENERS.entrySet()) {
            String key = entry.getKey();
            String value = System.getProperty(key, ABSENT);
            if (!Objects.equals(value, LAST_VALUES.put(key, value))) {
                for (ConfigurationChangeListener listener : entry.getValue()) {
                    try {
                        listener.onChange(key, ABSENT.equals(value) ? null : value);
                    } catch (RuntimeException e) {
                        LOG.error("A listener of the setting " + key + " failed", e);
                    }
                }
            }
        }
    }
}
