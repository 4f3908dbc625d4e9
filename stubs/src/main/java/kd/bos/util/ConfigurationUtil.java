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
 * Stand-in for the host's kd.bos.util.ConfigurationUtil: the host's settings are system properties
 * (the config managers keep them in step with the config centre); a watched setting is checked
 * every second and its listeners are told when its value changes.
 */
public class ConfigurationUtil {
    private static final Log log = LogFactory.getLog(ConfigurationUtil.class);
    private static final Map<String, List<ConfigurationChangeListener>> LISTENERS = new ConcurrentHashMap<>();
    private static final Map<String, String> VALUES = new ConcurrentHashMap<>();
    private static final String NONE = "\u0000";
    private static volatile ScheduledExecutorService watcher;

    public static void observeChange(String key, ConfigurationChangeListener listener) {
        VALUES.putIfAbsent(key, System.getProperty(key, NONE));
        LISTENERS.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(listener);
        startWatcher();
    }

    private static synchronized void startWatcher() {
        if (watcher == null) {
            watcher = Executors.newSingleThreadScheduledExecutor(task -> {
                Thread thread = new Thread(task, "configuration-watcher");
                thread.setDaemon(true);
                return thread;
            });
            watcher.scheduleWithFixedDelay(ConfigurationUtil::check, 1, 1, TimeUnit.SECONDS);
        }
    }

    private static void check() {
        for (Map.Entry<String, List<ConfigurationChangeListener>> entry : LISTENERS.entrySet()) {
            String key = entry.getKey();
            String value = System.getProperty(key, NONE);
            if (!Objects.equals(VALUES.put(key, value), value)) {
                for (ConfigurationChangeListener listener : entry.getValue()) {
                    try {
                        listener.onChange(key, NONE.equals(value) ? null : value);
                    } catch (RuntimeException e) {
                        log.error("Listener of " + key + " failed", e);
                    }
                }
            }
        }
    }
}
