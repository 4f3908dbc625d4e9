/*
 * Binds metric names to the objects that answer them, so that a widget's query for a name reaches
 * the matching handler through the IMetricsData ExtensionFactory. It must run before widgets query
 * these names.
 */
package kd.bos.eye.api.dashboard.metrics;

import kd.bos.extension.ExtensionFactory;
import kd.bos.eye.api.dashboard.metrics.impl.IArmorDataImpl;
import kd.bos.eye.api.dashboard.metrics.query.cpu.CPUAvgLoadMetricsHandler;
import kd.bos.eye.api.dashboard.metrics.query.cpu.CPUMaxLoadMetricsHandler;
import kd.bos.eye.api.dashboard.metrics.query.memory.MemoryAvgLoadMetricsHandler;
import kd.bos.eye.api.dashboard.metrics.query.memory.MemoryFullGCHandler;
import kd.bos.eye.api.dashboard.metrics.query.memory.MemoryMaxLoadMetricsHandler;
import kd.bos.eye.api.dashboard.metrics.query.memory.MemoryOOMHandler;
import kd.bos.eye.api.dashboard.metrics.query.memory.MemoryYoungGCHandler;
import kd.bos.eye.api.dashboard.metrics.query.mservice.ServiceHealthHandler;
import kd.bos.eye.spi.IMetricsData;

/**
 * Registers the dashboard's metric back ends with the host's ExtensionFactory under the metric
 * names that widgets query (the names of metrics.json).
 */
public class MetricsDataExtensions {

    public static void register() {
        ExtensionFactory<IMetricsData> factory = ExtensionFactory.getExtensionFacotry(IMetricsData.class);
        // Each handler is created once here and reused for every request of its name.
        factory.register("kd.metrics.cpu.avgLoad", new CPUAvgLoadMetricsHandler());
        factory.register("kd.metrics.cpu.maxLoad", new CPUMaxLoadMetricsHandler());
        factory.register("kd.metrics.memory.avgLoad", new MemoryAvgLoadMetricsHandler());
        factory.register("kd.metrics.memory.maxLoad", new MemoryMaxLoadMetricsHandler());
        factory.register("kd.metrics.jvm.fullGC", new MemoryFullGCHandler());
        factory.register("kd.metrics.jvm.youngGC", new MemoryYoungGCHandler());
        factory.register("kd.metrics.jvm.oom", new MemoryOOMHandler());
        factory.register("kd.metrics.mservice.nodehealth", new ServiceHealthHandler());
        // One IArmorDataImpl serves all five armor names. It has no fields and picks its query
        // from the metric name of each request, so sharing one instance is enough.
        IMetricsData armor = new IArmorDataImpl();
        // A new armor name needs both an entry here and a case in IArmorDataImpl.query; without
        // the case, query returns empty chart data.
        for (String name : new String[]{"kd.armor.total.qps", "kd.armor.average.rt", "kd.armor.throughput",
                "kd.armor.average.rt.val", "kd.armor.throughput.val"}) {
            factory.register(name, armor);
        }
    }
}
