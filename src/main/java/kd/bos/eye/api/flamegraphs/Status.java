/*
 * Fixed job states, held in FlameGraphsMsg and cached per job id.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * The state of a flame graph job: queued, sampling, done (graph stored) or failed.
 */
public enum Status {
    READY, RUNNING, OK, ERROR
}
