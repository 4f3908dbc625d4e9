package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.UncheckedIOException;

import kd.bos.util.JSONUtils;

/**
 * Stand-in for the host's kd.bos.dataentity.serialization.SerializationUtils: JSON to object.
 */
public class SerializationUtils {

    public static <T> T fromJsonString(String json, Class<T> cls) {
        try {
            return JSONUtils.cast(json, cls);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
