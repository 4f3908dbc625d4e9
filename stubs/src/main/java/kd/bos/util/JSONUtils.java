package kd.bos.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.io.IOException;
import java.io.UncheckedIOException;

/**
 * Stand-in for the host's kd.bos.util.JSONUtils: JSON to and from objects with Jackson.
 */
public class JSONUtils {

    private static final ObjectMapper LENIENT = newMapper(false);
    private static final ObjectMapper STRICT = newMapper(true);

    private static ObjectMapper newMapper(boolean failOnUnknown) {
        ObjectMapper mapper = new ObjectMapper();
        mapper.registerModule(new JavaTimeModule());
        mapper.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
        mapper.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, failOnUnknown);
        return mapper;
    }

    public static String toString(Object obj) {
        try {
            return LENIENT.writeValueAsString(obj);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static <T> T cast(String json, Class<T> cls) throws IOException {
        return LENIENT.readValue(json, cls);
    }

    /**
     * @param ignoreUnknown when false, a property the class does not hold fails the cast
     */
    public static <T> T cast(String json, Class<T> cls, boolean ignoreUnknown) throws IOException {
        return (ignoreUnknown ? LENIENT : STRICT).readValue(json, cls);
    }

    /**
     * Generic form, e.g. cast(json, List.class, Foo.class) for a List of Foo.
     */
    public static <T> T cast(String json, Class<?> collectionType, Class<?>... elementTypes) throws IOException {
        JavaType type = LENIENT.getTypeFactory().constructParametricType(collectionType, elementTypes);
        return LENIENT.readValue(json, type);
    }

    /**
     * Generic form with a choice of strictness, e.g. cast(json, true, ArrayList.class, Foo.class).
     *
     * @param ignoreUnknown when false, a property the element class does not hold fails the cast
     */
    public static <T> T cast(String json, boolean ignoreUnknown, Class<?> collectionType, Class<?>... elementTypes) throws IOException {
        ObjectMapper mapper = ignoreUnknown ? LENIENT : STRICT;
        return mapper.readValue(json, mapper.getTypeFactory().constructParametricType(collectionType, elementTypes));
    }
}
