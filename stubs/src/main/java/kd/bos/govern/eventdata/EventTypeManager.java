package kd.bos.govern.eventdata;

/**
 * Stand-in for the host's kd.bos.govern.eventdata.EventTypeManager: the registry of monitor event
 * types, which the host fills; nothing to load here.
 */
public class EventTypeManager {

    public static void init() {
    }
}
