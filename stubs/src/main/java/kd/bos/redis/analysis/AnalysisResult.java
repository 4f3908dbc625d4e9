package kd.bos.redis.analysis;

import java.util.List;

/**
 * Stand-in for the host's kd.bos.redis.analysis.AnalysisResult: what an analysis found, and how
 * many keys it looked at.
 */
public class AnalysisResult<T> {
    private final List<T> items;
    private final long scannedKeys;

    public AnalysisResult(List<T> items, long scannedKeys) {
        this.items = items;
        this.scannedKeys = scannedKeys;
    }

    public List<T> getItems() {
        return items;
    }

    public long getScannedKeys() {
        return scannedKeys;
    }
}
