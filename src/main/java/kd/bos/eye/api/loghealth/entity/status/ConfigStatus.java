/*
 * The two outcomes of the configuration check, each with a fixed description for display.
 */
package kd.bos.eye.api.loghealth.entity.status;

/**
 * Whether the log pipeline's configuration is complete.
 */
public enum ConfigStatus {
    CORRECT("The log configuration is complete"),
    ERROR("The log configuration is incomplete");

    private final String desc;

    ConfigStatus(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
