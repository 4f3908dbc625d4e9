/*
 * Bean that the POST body of the execute endpoint is parsed into and then passed to
 * MyAsyncProfiler.execute.
 */
package kd.bos.eye.api.flamegraphs.vo;

/**
 * A flame graph request: how long to sample (seconds), which event, and whether the graph is split
 * by thread.
 */
public class FlameGraphVO {
    /**
     * Kept as text and parsed by FlameGraphHandler for the limit check, so a missing or
     * non-numeric value fails the request.
     */
    private String sampleTimeSeconds;
    private String event;
    private boolean threads;

    public String getSampleTimeSeconds() {
        return sampleTimeSeconds;
    }

    public void setSampleTimeSeconds(String sampleTimeSeconds) {
        this.sampleTimeSeconds = sampleTimeSeconds;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public boolean isThreads() {
        return threads;
    }

    public void setThreads(boolean threads) {
        this.threads = threads;
    }
}
