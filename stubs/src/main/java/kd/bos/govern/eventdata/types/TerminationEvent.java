package kd.bos.govern.eventdata.types;

/**
 * Stand-in for the host's kd.bos.govern.eventdata.types.TerminationEvent: the governance event
 * types of a request or SQL statement stopped by hand.
 */
public abstract class TerminationEvent {

    /**
     * The event type's name, as stored with each event.
     */
    public String getName() {
        return getClass().getSimpleName();
    }

    public static class WebManualTimeoutEvent extends TerminationEvent {
        private static final WebManualTimeoutEvent INSTANCE = new WebManualTimeoutEvent();

        public static WebManualTimeoutEvent getInstance() {
            return INSTANCE;
        }
    }

    public static class SqlManualTimeoutEvent extends TerminationEvent {
        private static final SqlManualTimeoutEvent INSTANCE = new SqlManualTimeoutEvent();

        public static SqlManualTimeoutEvent getInstance() {
            return INSTANCE;
        }
    }
}
