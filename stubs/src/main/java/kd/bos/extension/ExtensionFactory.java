package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.extension.ExtensionFactory: named extensions of one type, which
 * the program registers (the host reads them from its extension configuration).
 */
public class ExtensionFactory<T> {
    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, k -> new ExtensionFactory<T>());
    }

    public T getExtension(String name) {
        return extensions.get(name);
    }

    /**
     * Makes the extension reachable under the name, in place of an earlier one of that name.
     */
    public void register(String name, T extension) {
        extensions.put(name, extension);
    }
}
