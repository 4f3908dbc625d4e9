package kd.bos.elect;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the host's kd.bos.elect.ElectFactory: one elector per election name.
 */
public class ElectFactory {
    private static final Map<String, Elector> ELECTORS = new ConcurrentHashMap<>();

    public static Elector getElector(String name) {
        return ELECTORS.computeIfAbsent(name, Elector::new);
    }
}
