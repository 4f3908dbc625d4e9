package kd.bos.util;

import java.util.Collection;

/**
 * Stand-in for the host's kd.bos.util.CollectionUtils: emptiness checks of collections.
 */
public class CollectionUtils {

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
