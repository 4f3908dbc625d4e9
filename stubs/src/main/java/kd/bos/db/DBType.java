package kd.bos.db;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the host's kd.bos.db.DBType: the database kinds and their codes.
 */
public enum DBType {
    Oracle(1), SQLServer(2), MySQL(3), PostgreSQL(4), DM(5), GS(6), GS100(7), ClickHouse(8);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * The types a storage database may be of.
     */
    public static List<DBType> getDisplayDbTypes() {
        return Arrays.asList(PostgreSQL, MySQL);
    }

    public static DBType valueOf(int value) {
        for (DBType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown database type " + value);
    }
}
