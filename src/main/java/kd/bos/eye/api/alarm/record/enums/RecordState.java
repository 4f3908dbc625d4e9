/*
 * Names the two states an alarm record moves through; their names are the values the record table
 * stores.
 */
package kd.bos.eye.api.alarm.record.enums;

/**
 * The state of an alarm record (column FSTATE): ALARM while the alarm condition holds, RECOVERED
 * once it no longer does.
 */
public enum RecordState {
    ALARM,
    RECOVERED;

    /**
     * The state of the exact name, or null when there is none.
     */
    public static RecordState getValueOf(String name) {
        // Case-sensitive: "alarm" and null both give null, where valueOf would throw.
        for (RecordState state : values()) {
            if (state.name().equals(name)) {
                return state;
            }
        }
        return null;
    }
}
