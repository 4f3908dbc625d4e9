package kd.bos.govern;

/**
 * Stand-in for the host's kd.bos.govern.StorageType: where governance data (traces, events,
 * metrics) is stored.
 */
public enum StorageType {
    ELASTICSEARCH("elasticsearch"), CLICKHOUSE("clickhouse");

    private final String value;

    StorageType(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    public static StorageType getStorageType(String value) {
        for (StorageType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown storage type " + value);
    }
}
