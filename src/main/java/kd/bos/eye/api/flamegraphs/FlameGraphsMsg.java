/*
 * Immutable pair of a job status and its message. It is stored per job id in FlameGraphsCache and
 * returned as the data of the status endpoint.
 */
package kd.bos.eye.api.flamegraphs;

/**
 * The state of one flame graph job and the message that goes with it (the profiler's reply, or the
 * error).
 */
public class FlameGraphsMsg {
    private final Status status;
    private final String msg;

    public FlameGraphsMsg(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public Status getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }
}
