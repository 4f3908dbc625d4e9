/*
 * Holder of one config entry, built with every field at once; with no setters, an instance does
 * not change after construction.
 */
package kd.bos.eye.config.custom;

/**
 * One custom config: its key, value, module, type (1: pushed through the config centre, 2: read
 * from the monitor DB) and description.
 */
public class ConfigInfo {
    private String key;
    private String value;
    private ConfigModule module;
    /**
     * Holds 1 or 2 as described above; nothing here checks the value.
     */
    private int type;
    private String description;

    public ConfigInfo(String key, String value, ConfigModule module, int type, String description) {
        this.key = key;
        this.value = value;
        this.module = module;
        this.type = type;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ConfigModule getModule() {
        return module;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }
}
