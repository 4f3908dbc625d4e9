/*
 * Maps request event names to profiler events. getValueOf matches on the lower-cased name, and
 * toString gives that name back, so a parsed event round-trips to the same string.
 */
package kd.bos.eye.api.flamegraphs;

import java.util.Locale;

/**
 * The events a flame graph can sample; toString() is the event name the profiler takes.
 */
public enum Event {
    CPU("cpu"), ALLOC("alloc"), LOCK("lock"), WALL("wall"), ITIMER("itimer");

    private final String value;

    Event(String value) {
        this.value = value;
    }

    /**
     * The event of a name, ignoring case; an unknown name is refused.
     */
    public static Event getValueOf(String name) {
        for (Event event : values()) {
            // Lower-casing with the root locale makes "CPU" match "cpu" in every locale. A null
            // name is compared as null, matches no constant and so reaches the exception.
            if (event.value.equals(name == null ? null : name.toLowerCase(Locale.ROOT))) {
                return event;
            }
        }
        throw new IllegalArgumentException("Unknown flame graph event: " + name);
    }

    @Override
    public String toString() {
        return value;
    }
}
