/*
 * Keeps a registry of MetricStorage implementations, filled once when the class loads and keyed by
 * their type. getMetricStorage picks one by the type system property on every call. The nested
 * hook pushes the URL system property into all storages when it is registered, and again whenever
 * the watched config reports a change to that key.
 */
package kd.bos.eye.api.unifiedmetrics.impl;

import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.eye.api.config.manager.UnifiedConfigManager;
import kd.bos.eye.api.unifiedmetrics.spi.MetricStorage;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Loads the metric storages (META-INF/services/kd.bos.eye.api.unifiedmetrics.spi.MetricStorage) and
 * hands out the one of the configured type, pointed at the configured URL.
 */
public class MetricSpiServiceLoaderImpl {
    public static final String STORAGE_TYPE_KEY = "monitor.dashboard.metric.storage.type";
    public static final String STORAGE_URL_KEY = "monitor.dashboard.metric.storage.url";
    private static final String DEFAULT_TYPE = "prometheus";
    private static final Log log = LogFactory.getLog(MetricSpiServiceLoaderImpl.class);

    /**
     * Filled only in the static block and only read afterwards.
     */
    private static final Map<String, MetricStorage> STORAGES = new ConcurrentHashMap<>();

    static {
        // Implementations are found through this class's class loader; two of the same type leave
        // the one iterated last.
        for (MetricStorage storage : ServiceLoader.load(MetricStorage.class, MetricSpiServiceLoaderImpl.class.getClassLoader())) {
            STORAGES.put(storage.type(), storage);
        }
    }

    /**
     * The storage of the configured type.
     *
     * @throws IllegalStateException when no storage of that type is loaded
     */
    public static MetricStorage getMetricStorage() {
        // The property is read per call, so a changed type needs no reload; a blank value falls
        // back to prometheus.
        String type = System.getProperty(STORAGE_TYPE_KEY, DEFAULT_TYPE).trim();
        MetricStorage storage = STORAGES.get(type.isEmpty() ? DEFAULT_TYPE : type);
        if (storage == null) {
            throw new IllegalStateException("No metric storage of type " + type + " (known: " + STORAGES.keySet() + ")");
        }
        return storage;
    }

    /**
     * Points the storages at the configured URL, now and after each change of the storage config.
     */
    public static class MetricsStorageConfigHook {

        public static void registerHook() {
            apply(STORAGE_URL_KEY, System.getProperty(STORAGE_URL_KEY));
            // The watcher is given key and value pairs; apply ignores every key but the URL key.
            UnifiedConfigManager.getEyeConfigService().watch(MetricsStorageConfigHook::apply);
        }

        private static void apply(String key, String value) {
            if (STORAGE_URL_KEY.equals(key)) {
                // Every loaded storage gets the same URL, whatever its type. null becomes the
                // empty string, which PrometheusTextMetricStorage takes as its own local endpoint.
                STORAGES.values().forEach(storage -> storage.setUrl(value == null ? "" : value.trim()));
                log.info("Metric storage URL: " + value);
            }
        }
    }
}
