package kd.bos.encrypt.util;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the host's kd.bos.encrypt.util.EncryptProperties: the names of the properties
 * whose values the host encrypts by schema, from the setting "kd.bos.encrypt.schema.ids".
 */
public class EncryptProperties {
    public static final Set<String> SCHEMA_BASED_ENCRYPT_SCHEMA_IDS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(System.getProperty("kd.bos.encrypt.schema.ids", "").split(","))));
}
