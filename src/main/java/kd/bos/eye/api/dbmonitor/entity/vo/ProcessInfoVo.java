/*
 * Wraps one running statement as an ordered list of column entries, so each database type can
 * report its own set of columns without a fixed class per type.
 */
package kd.bos.eye.api.dbmonitor.entity.vo;

import java.util.List;

/**
 * One statement running on a monitored database, as a list of columns.
 */
public class ProcessInfoVo {
    private List<ActivityStat> result;

    public List<ActivityStat> getResult() {
        return result;
    }

    public void setResult(List<ActivityStat> result) {
        this.result = result;
    }

    /**
     * One column: the database's column name, the key the page shows it under, and its value.
     */
    public static class ActivityStat {
        /**
         * column is the database's own name for the field, and key is the name the page shows it
         * under.
         */
        private final String column;
        private final String key;
        /**
         * Typed as Object, so the value is serialized with whatever type the executor put in.
         */
        private final Object value;

        public ActivityStat(String column, String key, Object value) {
            this.column = column;
            this.key = key;
            this.value = value;
        }

        public String getColumn() {
            return column;
        }

        public String getKey() {
            return key;
        }

        public Object getValue() {
            return value;
        }
    }
}
