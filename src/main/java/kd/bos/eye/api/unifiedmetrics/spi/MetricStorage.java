package kd.bos.eye.api.unifiedmetrics.spi;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * A metric storage the unified metrics read, found by java.util.ServiceLoader and chosen by its
 * type (unified config monitor.dashboard.metric.storage.type).
 */
public interface MetricStorage {

    /**
     * The storage type this implementation reads, e.g. "prometheus".
     */
    String type();

    /**
     * Points the storage at the URL of the unified config monitor.dashboard.metric.storage.url
     * (empty for the implementation's default).
     */
    void setUrl(String url);

    /**
     * The metrics whose name holds the keyword (all without one), by name: {name, type, help}.
     */
    List<Map<String, Object>> metricNames(String keyword) throws IOException;

    /**
     * The metric's {name, type, help, labels: {label: [values]}}, or null when there is none.
     */
    Map<String, Object> metricInfo(String metric) throws IOException;

    /**
     * The metric's series whose labels hold the given ones, with their points [epoch ms, value]
     * from start to end (epoch ms), step ms apart at most.
     */
    List<Map<String, Object>> query(String metric, Map<String, String> labels, long start, long end, long step) throws IOException;
}
