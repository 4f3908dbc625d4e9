package kd.bos.govern.eventdata;

import kd.bos.govern.eventdata.types.TerminationEvent;

/**
 * Stand-in for the host's kd.bos.govern.eventdata.EventData: one governance event (its type, a
 * description, and the trace id and user it concerns).
 */
public class EventData {
    private final TerminationEvent eventType;
    private final String description;
    private final long timestamp = System.currentTimeMillis();
    private String traceId;
    private String userName;

    public EventData(TerminationEvent eventType, String description) {
        this.eventType = eventType;
        this.description = description;
    }

    public TerminationEvent getEventType() {
        return eventType;
    }

    public String getDescription() {
        return description;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getTraceId() {
        return traceId;
    }

    public EventData setTraceId(String traceId) {
        this.traceId = traceId;
        return this;
    }

    public String getUserName() {
        return userName;
    }

    public EventData setUserName(String userName) {
        this.userName = userName;
        return this;
    }
}
