package kd.bos.redis.analysis;

/**
 * Stand-in for the host's kd.bos.redis.analysis.BigKeyAnalysis: finding the biggest keys of a
 * cache server.
 */
public interface BigKeyAnalysis {

    /**
     * The keys of at least minBytes bytes, the biggest first, at most maxCount of them.
     */
    AnalysisResult<KeySummary> analysis(int minBytes, int maxCount);
}
