package kd.bos.metric;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;

/**
 * Stand-in for the host's kd.bos.metric.MetricSystem: the process-wide registry of metrics
 * (Dropwizard) that the node exports.
 */
public class MetricSystem {
    private static final MetricRegistry REGISTRY = new MetricRegistry();

    public static MetricRegistry getMetricRegistry() {
        return REGISTRY;
    }

    /**
     * Registers the gauge under the name, in place of an earlier metric of that name.
     */
    public static synchronized <T> void registerGauge(String name, Gauge<T> gauge) {
        REGISTRY.remove(name);
        REGISTRY.register(name, gauge);
    }

    /**
     * Removes the metric of the name; true when there was one.
     */
    public static boolean remove(String name) {
        return REGISTRY.remove(name);
    }
}
