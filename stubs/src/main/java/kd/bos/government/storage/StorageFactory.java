package kd.bos.government.storage;

import kd.bos.govern.StorageType;

/**
 * Stand-in for the host's kd.bos.government.storage.StorageFactory: the governance storage of a
 * type. Only Elasticsearch runs here.
 */
public class StorageFactory {
    private static final Storage ELASTICSEARCH = new Storage();

    public static Storage getStorage(StorageType type) {
        if (type != StorageType.ELASTICSEARCH) {
            throw new IllegalArgumentException("Storage " + type.value() + " is not available");
        }
        return ELASTICSEARCH;
    }
}
