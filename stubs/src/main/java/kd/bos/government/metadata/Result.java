package kd.bos.government.metadata;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the host's kd.bos.government.metadata.Result: one row of a query; column names are
 * matched ignoring case.
 */
public class Result {
    private final Map<String, Object> columns = new HashMap<>();

    void put(String column, Object value) {
        columns.put(column.toLowerCase(Locale.ROOT), value);
    }

    public String getString(String column) {
        Object value = columns.get(column.toLowerCase(Locale.ROOT));
        return value == null ? null : value.toString();
    }
}
